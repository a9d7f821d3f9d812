/*
 * Runs a full-screen activity that takes a screen-bright wake lock and checks that the Flash
 * player package is installed. Only when that check passes does it build a web view with
 * FBWebViewClient, a JavaScriptInterface exposed as "flashbox" and a PhoneEventDispatcher, and
 * then load the start page. Lifecycle callbacks call the web view's own onPause and onResume by
 * reflection and send pause, resume and low-memory events to the page. The web view and dispatcher
 * stay null when the check fails, so later uses test them for null. The wake lock is taken before
 * the check and released in onDestroy.
 */
package com.fensavio.rushmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

public class FensaVioRushMobile extends Activity {
    /**
     * Set by the constructor, so it holds the most recently constructed activity and is null
     * before any has been constructed.
     */
    private static FensaVioRushMobile instance;
    private WebView webView;
    /**
     * Created during construction, so it is bound to the looper of the thread that constructs the
     * activity, and JavaScriptInterface posts its work to that thread.
     */
    private Handler handler = new Handler();
    private PhoneEventDispatcher phoneEvent;
    private PowerManager.WakeLock wakeLock;

    private static final String LOG_TAG = "FlashBox";
    
    //
    // We cache the instance of this activity for convenience
    //
    public FensaVioRushMobile() {
        instance = this; 
    }
    
    //
    // Allows anyone who can import this class to get a Context
    //
    public static Context getContext() {
        return instance;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        PowerManager pwr = (PowerManager)getSystemService(POWER_SERVICE);  
        // A screen-bright lock keeps the display on at full brightness, and it is acquired with no
        // timeout, so it is held until onDestroy.
        wakeLock = pwr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "FlashBox");  
        wakeLock.acquire(); 

        // Turn off the close window and title/top bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The no-title request above has to come before setContentView, which is why the layout is
        // set only here.
        setContentView(R.layout.main);
        
        // When the check fails, no web view is built and the activity is finished later from the
        // dialog's buttons.
        if(ensureFlashIsAvailable() == true) {
            webView = new WebView(this);
            webView.setBackgroundColor(Color.BLACK);
        	webView.setNetworkAvailable(true);
        	webView.setId(8);
        	webView.setFocusableInTouchMode(true);
        	webView.setVerticalScrollBarEnabled(false);
        	webView.setHorizontalScrollBarEnabled(false);

        	final JavaScriptInterface js = new JavaScriptInterface(handler, webView);
        	
        	// Page script reaches the bridge methods through this global name.
        	this.webView.addJavascriptInterface(js, "flashbox");
        	
        	WebSettings websettings = webView.getSettings();
        	websettings.setUseWideViewPort(true);
        	websettings.setJavaScriptEnabled(true);
        	websettings.setAllowFileAccess(true);
        	websettings.setPluginState(WebSettings.PluginState.ON);
        	websettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        	websettings.setAppCacheEnabled(true);
        	websettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        	websettings.setNeedInitialFocus(true);
        	
        	websettings.setSupportZoom(false);
        	
        	// The client receives this activity so its error dialog can finish it.
        	webView.setWebViewClient(new FBWebViewClient(this));
        	
        	/*
			 * We do this here since we can't access the webView
			 * object until the code above has executed.
			 */
        	this.phoneEvent = new PhoneEventDispatcher(webView, "webclient");
        	            
            // This host is one that FBWebViewClient keeps inside the view.
            webView.loadUrl("https://mobile.cardroom.example/");
            // Added over the main layout and filling the whole window.
            this.addContentView(webView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        }
    }
    
    private boolean ensureFlashIsAvailable() {
    	boolean foundFlash = false;
        // Flag 0 lists packages without extra details; the loop scans all of them and matches the
        // package name exactly.
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        boolean result;
        
    	for(PackageInfo pi : packages) {
    		if (pi.packageName.compareTo("com.adobe.flashplayer") == 0) {
    			foundFlash = true;
    			Log.d(LOG_TAG, pi.packageName);
    		}
        }
    	
        if(foundFlash == true) {
        	result = true;
        } else {
            // The dialog is shown and false is returned at once, and the activity ends later when
            // a button is pressed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("It looks like Adobe Flash Player is not installed. You'll " +
            	"need to install it to continue.")
                .setCancelable(false)
                .setPositiveButton("Get It", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        		 Uri.parse("market://details?id=com.adobe.flashplayer")
                        );
                        try {
                            startActivity(marketIntent);
                        }
                        catch (ActivityNotFoundException e) {
                            // getContext() returns the cached static instance.
                            Toast.makeText(getContext(), "Market not installed.",
                     Toast.LENGTH_SHORT)
                     .show();
                        }
                        // The activity finishes whether or not the store activity could be
                        // started.
                        finish();
                    }
                })
                .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         finish();
                    }
                });
            AlertDialog alert = builder.create();
            alert.show();

            result = false;
        }
    	
    	return(result);
    }
    
    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed()");
        
        // Back never steps through web view history, because the page is cleared and the default
        // handling then finishes the activity.
        if(webView != null) webView.loadUrl("");
        super.onBackPressed();
    }
    
    @Override
    public void onRestart() {
        Log.d(LOG_TAG, "onRestart()");
        super.onRestart();
    }
    
    @Override
    public void onLowMemory() {
    	// The event is skipped when no web view was built.
    	if(this.phoneEvent != null) this.phoneEvent.send(PhoneEvent.MEMORY_WARNING);
        Log.d(LOG_TAG, "*Got a low memory warning*");
    }
    
    @Override
    public void onStart() {
        Log.d(LOG_TAG, "onStart()");
        super.onStart();
    }
    
    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume()");
        // The web view is resumed before the page is told about the resume.
        this.callHiddenWebViewMethod("onResume");
        if(this.phoneEvent != null) this.phoneEvent.send(PhoneEvent.RESUME);
        super.onResume();
    }
    
    @Override
    public void onPause() {
        Log.d(LOG_TAG, "onPause()");
        // The page is told about the pause after the web view's own onPause has run.
        this.callHiddenWebViewMethod("onPause");
        if(this.phoneEvent != null) this.phoneEvent.send(PhoneEvent.PAUSE);
        super.onPause();
    }
    
    /**
     * Release the web view completely
     */
    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");

        Log.d(LOG_TAG, "Destroying Web View");
        if(webView != null) {
            // The page is cleared before destroy, and the field is nulled so the callbacks' null
            // checks skip it afterwards.
            webView.loadUrl("");
            webView.destroy();
            webView = null;
        }
        // The lock is acquired unconditionally in onCreate, so it is released here whether or not
        // the web view was built.
        wakeLock.release();
        super.onDestroy();
    }

    /**
     * Load a URL into the web view.
     */
    protected void loadUrl(URL url) {
        Log.d(LOG_TAG, "Loading page: " + url);
        // Assumes the web view exists, so it may only be called after the player check has passed.
        webView.loadUrl(url.toExternalForm());
    }
    
    // Invokes a WebView method by name via reflection, if the method exists
    private void callHiddenWebViewMethod(final String name){
    	  if (this.webView != null) {
    	        try {
    	          // Looks up a public no-argument method, and a name missing from WebView is only
    	          // logged.
    	          Method method = WebView.class.getMethod(name);
    	          method.invoke(this.webView);
    	        } catch (NoSuchMethodException e) {
    	          Log.d(LOG_TAG, "No such method: " + name, e);
    	        } catch (IllegalAccessException e) {
    	          Log.d(LOG_TAG, "Illegal Access: " + name, e);
    	        } catch (InvocationTargetException e) {
    	          Log.d(LOG_TAG, "Invocation Target Exception: " + name, e);
    	        }
    	      }
    	}
}
