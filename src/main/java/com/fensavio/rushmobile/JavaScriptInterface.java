/*
 * Exposes two methods to page script. doSomething logs its argument on the handler's thread and
 * returns a fixed string at once. getPhoneStatus joins the active network type, the first line of
 * /proc/loadavg and the system memory figures into one string. The web view supplies the Context
 * for the system services.
 */
package com.fensavio.rushmobile;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Public methods here marked @JavascriptInterface can be called from page script through the name
 * "flashbox". Those calls do not arrive on the UI thread, so UI work has to be posted through the
 * handler.
 */
public class JavaScriptInterface {
	private WebView webView;
	private Handler handler;
	
	/**
	 * Package-private, so only classes in this package can construct it; the handler should belong
	 * to the UI thread, because posted work runs on its looper.
	 */
	JavaScriptInterface(Handler handler, WebView webview) {
		this.handler = handler;
		this.webView = webview;
	}
	
	@JavascriptInterface
	public String doSomething(final String value) {
		// Only the log call is posted, and the return value reaches script without waiting for it
		// to run.
		handler.post(new Runnable() {
			public void run() {
				Log.d("JS Interface", "doSomething() invoked: " + value);
			}
		});
		return("Something interesting");
	}
	
	/**
	 * Returns the network type, CPU load average, and memory info
	 */
	@JavascriptInterface
	public String getPhoneStatus() {
		// Example result: "Network [WiFi] Load [0.12 0.20 0.25 1/345 678] MemInfo [Available
		// Memory 1048576; Low Memory false; Threshold 65536;]".
		return("Network [" + getNetWorkType() + 
				"] Load [" + getLoadAvg() + 
				"] MemInfo [" + getMemInfo() + 
				"]");
	}
	
	private String getNetWorkType() {
		ConnectivityManager cm = (ConnectivityManager)this.webView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when there is no active network, which gives "Unavailable".
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		if(ni == null) {
			return("Unavailable");
		}
		
        int type = ni.getType();
        String networkType;

        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            	networkType = "mobile network";
                break;
            case ConnectivityManager.TYPE_WIFI:
            	networkType = "WiFi";
                break;
            case ConnectivityManager.TYPE_WIMAX:
            	networkType = "WiMAX";
                break;
            default:
            	// An unlisted type is reported by its number, for example an Ethernet connection
            	// gives "Connection type: 9".
            	networkType = "Connection type: " + type;
                break;
        }

        // The roaming note is appended to whichever label was chosen.
        if (ni.isRoaming()) {
        	networkType += " (roaming)";
        }
		
		return(networkType);
	}

	/**
	 * Returns an empty address for the default locale
	 */
	private String getLocation() {
		Address hereIam = new Address(Locale.getDefault());
		
		return(hereIam.toString());
	}
	
	private String getLoadAvg() {
	    String result;
	    
	    try{
            BufferedReader reader = 
                new BufferedReader(new FileReader("/proc/loadavg"), 256);
            try{
                // An empty file makes readLine return null, which shows up as "Load [null]".
                result = reader.readLine();
            } finally {
                // The reader is closed even when readLine throws, and a failed read or close gives
                // "Unavailable".
                reader.close();
            }
        }catch(IOException e) {
        	result = "Unavailable";
        }
        
        return(result);
	}
	
	private String getMemInfo() {
		ActivityManager am = (ActivityManager)this.webView.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		
		am.getMemoryInfo(mi);
		
		// availMem and threshold are byte counts, and lowMemory is true when available memory is
		// at or below the threshold.
		String result = "Available Memory " + mi.availMem +
			"; Low Memory " + mi.lowMemory +
			"; Threshold " + mi.threshold +
			";";
		
		return(result);
	}
}
