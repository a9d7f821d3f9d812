package com.fensavio.rushmobile;

import android.webkit.WebView;

/**
 * Passes phone events to the page in the web view
 * by calling sendPhoneEvent on a named element.
 */
public class PhoneEventDispatcher {	
	private WebView webView;
	private String namespace;
	
	public PhoneEventDispatcher(WebView attachToWebView, String destinationJSNamespace) {
		this.webView = attachToWebView;
		this.namespace = destinationJSNamespace;
	}
	
	public void send(PhoneEvent event) {
		// Namespace "webclient" with RESUME gives
		// "javascript:document.getElementById('webclient').sendPhoneEvent(1)". The namespace is
		// inserted unescaped, so it must not contain a quote.
		String script = String.format("javascript:document.getElementById('%s').sendPhoneEvent(%s)", 
				this.namespace, event.ordinal()
		);
		this.webView.loadUrl(script);
	}
}
