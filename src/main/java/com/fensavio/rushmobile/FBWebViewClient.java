/*
 * Keeps navigation inside the web view only for the app's two hosts and their subdomains, and
 * hands every other URL to an external activity through an ACTION_VIEW intent. When a page fails
 * to load, it blanks the view and shows a modal dialog that either finishes the owning activity or
 * reloads the failed URL.
 */
package com.fensavio.rushmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

public class FBWebViewClient extends WebViewClient {
  /**
   * Used only by the error dialog's Quit button to finish the activity that owns the web view.
   */
  private Activity parentActivity;
  private static final String LOG_TAG = "FBWebViewClient";
  
  public FBWebViewClient(Activity activity) {
	  this.parentActivity = activity;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url ) {
      // Returning false lets the web view load the URL itself, and returning true tells it the
      // navigation was handled here.
      boolean result = false;
  	
      Log.d(LOG_TAG, "Navigate to URL: " + url);
      
      if((isHostOrSubdomain(url, "mobile.cardroom.example") == true) || (isHostOrSubdomain(url, "signup.cardroom.example") == true)) {
    	  result = false;
    	  // The activity creates the view with its vertical scroll bar off, so it is switched on
    	  // once an app page is being loaded.
    	  view.setVerticalScrollBarEnabled(true);
      } else {
    	  // Anything outside the app's own hosts opens in an external browser
    	  Intent i = new Intent(Intent.ACTION_VIEW);
    	  i.setData(Uri.parse(url));
    	  try {
    	      view.getContext().startActivity(i);
    	  } catch (ActivityNotFoundException e) {
    	      Toast.makeText(view.getContext(), "No app can open this link.", Toast.LENGTH_SHORT).show();
    	  }
    	  
    	  // True is returned even when no activity could take the link, so the web view always
    	  // stays on the current page.
    	  result = true;
      }
      
      return result;
  }

  private static boolean isHostOrSubdomain(String url, String domain) {
      // Links with no authority, such as "mailto:" or "javascript:" URLs, have a null host and go
      // to the external branch.
      String host = Uri.parse(url).getHost();
      if (host == null) {
          return false;
      }
      // Locale.US keeps the lowercase mapping independent of the device language.
      host = host.toLowerCase(Locale.US);
      // The leading dot makes "a.mobile.cardroom.example" match while "xmobile.cardroom.example"
      // does not, even though that host also ends with the domain text.
      return host.equals(domain) || host.endsWith("." + domain);
  }
  
  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      String summary = "";

      // clear the failed page before showing the error
      view.loadData("", "text/html", "utf-8");
      
      // Only ERROR_CONNECT gets a fixed message, and every other code shows the web view's own
      // description.
      switch(errorCode) {
         case WebViewClient.ERROR_CONNECT:
             summary = "We're sorry, but we could not establish a connection to the server. Please ensure you are online and try again.";
         	 break;
         default:
             summary = "There was an error connecting: " + description;
             break;
      }
      
      AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
      // The dialog cannot be cancelled, so the user must choose Quit or Retry.
      builder.setMessage(summary)
             .setCancelable(false)
             .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                     parentActivity.finish();
                 }
             })
             .setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                     // If the retried load fails again, this callback runs again and shows a new
                     // dialog.
                     view.loadUrl(failingUrl);
                 }
             });
      AlertDialog alert = builder.create();
      alert.show();
  }
}
