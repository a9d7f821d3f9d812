/*
 * Drives a fully started activity, launched with the player package installed, through each job
 * its web view and script bridge carry out: routing links, recovering from failed loads, answering
 * page script, passing lifecycle events to the page, and handling back, close and direct loads.
 * Each test reads results back through Robolectric shadows, mostly the last URL the web view
 * loaded, plus started intents, toasts, dialogs and logs. JUnit makes a new instance per test, so
 * the fields below give every test its own fresh activity.
 */
package com.fensavio.rushmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, each through the activity that Robolectric starts from the launch intent. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * setup() runs create, start, postCreate, resume and visible, so each test begins on a resumed
     * activity; launch(true) is needed because without the player package no web view is made.
     */
    private final ActivityController<FensaVioRushMobile> controller = LaunchTest.launch(true).setup();
    private final FensaVioRushMobile activity = controller.get();
    private final WebView web = activity.findViewById(8);
    /**
     * The client and bridge come from the shadow, so the tests call exactly the objects the
     * activity registered on the web view.
     */
    private final WebViewClient client = shadowOf(web).getWebViewClient();
    private final JavaScriptInterface flashbox =
            (JavaScriptInterface) shadowOf(web).getJavascriptInterface("flashbox");

    /**
     * Most jobs are checked through this, including events, which reach the page as javascript:
     * URLs.
     */
    private String lastUrl() {
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void ownHostsStayInTheWebViewAndOtherLinksOpenTheBrowser() {
        // These three must load in place: a path, a deeper subdomain and upper-case letters are
        // all accepted, while the first URL of the next loop shows that merely ending with the
        // host text is not enough.
        for (String url : new String[] {"https://mobile.cardroom.example/lobby",
                "https://tables.signup.cardroom.example/", "HTTPS://MOBILE.CardRoom.Example/"}) {
            // The scrollbar is switched off first, so the check two lines down proves that keeping
            // a page in the web view switches it back on.
            web.setVerticalScrollBarEnabled(false);
            assertFalse(url, client.shouldOverrideUrlLoading(web, url));
            assertTrue(url, web.isVerticalScrollBarEnabled());
        }
        for (String url : new String[] {"https://xmobile.cardroom.example/",
                "https://elsewhere.example/", "about:blank"}) {
            // Returning true means the client took the link itself, by starting an ACTION_VIEW
            // intent for that same URL, about:blank included.
            assertTrue(url, client.shouldOverrideUrlLoading(web, url));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(url, browser.getDataString());
        }
        // checkActivities(true) makes startActivity throw when nothing resolves the intent; the
        // chips: link resolves to nothing, so the client must catch that, show a toast and still
        // return true.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "chips:table"));
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedPageIsBlankedAndOffersRetryOrQuit() {
        String failing = "https://mobile.cardroom.example/table";
        // The failing page is replaced with empty data so the web view's own error page never
        // shows.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", failing);
        assertEquals("", shadowOf(web).getLastLoadData().data);
        // The negative button retries by reloading the failing URL, leaving the activity running;
        // connection errors get a generic message.
        AlertDialog dialog = LaunchTest.click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("We're sorry, but we could not"));
        assertEquals(failing, lastUrl());
        assertFalse(activity.isFinishing());

        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host not found", failing);
        // For a host lookup error the message carries the description passed in, and the positive
        // button quits.
        dialog = LaunchTest.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("There was an error connecting: host not found", shadowOf(dialog).getMessage().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doSomethingAnswersAndLogsTheValueOnTheUiThread() {
        // The answer returns at once, but the logging is posted to the main looper, so the log
        // stays empty until idle() runs it.
        assertEquals("Something interesting", flashbox.doSomething("chips"));
        assertTrue(ShadowLog.getLogsForTag("JS Interface").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("doSomething() invoked: chips", ShadowLog.getLogsForTag("JS Interface").get(0).msg);
    }

    @Test
    public void phoneStatusNamesTheNetworkLoadAndMemory() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Load and memory figures vary by machine, so the pattern checks only their shape, while
        // the network part must say WiFi.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        assertTrue(flashbox.getPhoneStatus().matches("Network \\[WiFi\\] Load \\[.+\\] MemInfo \\[Available "
                + "Memory \\d+; Low Memory (true|false); Threshold \\d+;\\]"));
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE);
        mobile.setRoaming(true);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        assertTrue(flashbox.getPhoneStatus().startsWith("Network [mobile network (roaming)] Load ["));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_BLUETOOTH));
        // A type with no name of its own is printed as its number, here the value of
        // TYPE_BLUETOOTH.
        assertTrue(flashbox.getPhoneStatus().startsWith("Network [Connection type: 7] Load ["));
        shadowOf(cm).setActiveNetworkInfo(null);
        // No active network at all is reported as Unavailable rather than failing.
        assertTrue(flashbox.getPhoneStatus().startsWith("Network [Unavailable] Load ["));
    }

    /**
     * Builds a connected, available NetworkInfo of the given type with subtype 0.
     */
    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void pauseResumeAndLowMemoryReachThePage() {
        // Events reach the page by calling sendPhoneEvent on its webclient element: 0 on pause, 1
        // on resume, 2 on low memory.
        String event = "javascript:document.getElementById('webclient').sendPhoneEvent(";
        controller.pause();
        assertEquals(event + "0)", lastUrl());
        // Pausing the activity also pauses the web view.
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();
        assertEquals(event + "1)", lastUrl());
        activity.onLowMemory();
        assertEquals(event + "2)", lastUrl());
    }

    @Test
    public void backBlanksThePageAndFinishes() {
        // Back loads an empty URL to blank the page before finishing.
        activity.onBackPressed();
        assertEquals("", lastUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeDestroysTheWebViewAndReleasesTheWakeLock() {
        // Tearing the activity down blanks the page, destroys the web view and releases the wake
        // lock taken at launch.
        controller.pause().stop().destroy();
        assertEquals("", lastUrl());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void loadUrlLoadsThatUrl() throws Exception {
        // The URL object is loaded as its string form, unchanged.
        activity.loadUrl(new URL("https://signup.cardroom.example/join"));
        assertEquals("https://signup.cardroom.example/join", lastUrl());
    }

    @Test
    public void getContextIsTheLatestActivity() {
        // getContext is static and returns the activity created most recently, which here is this
        // test's own.
        assertSame(activity, FensaVioRushMobile.getContext());
    }
}
