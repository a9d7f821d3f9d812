/*
 * Holds two helpers the job tests share and checks the start itself. launch optionally registers
 * the player package, resolves the launch intent the manifest declares and builds the activity
 * without running any lifecycle step; click presses a button on the newest dialog and drains the
 * main looper. With the package present the activity loads the card room page full screen, keeps a
 * wake lock and wires in its bridge and client; without it no web view exists and a dialog offers
 * the market or quitting.
 */
package com.fensavio.rushmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The app's start from the launch intent that the manifest declares, with and without Flash Player. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Installs the Flash Player stand-in if asked and builds the activity from the launch intent. */
    static ActivityController<FensaVioRushMobile> launch(boolean withFlash) {
        // The package is registered before the activity is built, so any check the activity makes
        // while being created already sees it.
        if (withFlash) {
            PackageInfo flash = new PackageInfo();
            flash.packageName = "com.adobe.flashplayer";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(flash);
        }
        // Matching the component proves the manifest names this activity as the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fensavio.rushmobile");
        assertEquals(new ComponentName("com.fensavio.rushmobile",
                "com.fensavio.rushmobile.FensaVioRushMobile"), launch.getComponent());
        // Only builds the controller; callers pick the lifecycle steps, such as setup() or
        // create() alone.
        return Robolectric.buildActivity(FensaVioRushMobile.class, launch);
    }

    /** Clicks a button of the latest dialog and runs what the click posted. */
    static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Click handlers may post their work, so the looper is drained before the caller inspects
        // the outcome; the dialog is returned so its message can be read.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void launchShowsTheCardRoomFullscreenWithTheBridge() throws Exception {
        // Only create() runs first, so the URL checked is the one loaded during creation, before
        // pause or resume can load their event URLs.
        ActivityController<FensaVioRushMobile> controller = launch(true).create();
        FensaVioRushMobile activity = controller.get();
        WebView web = activity.findViewById(8);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://mobile.cardroom.example/", shadow.getLastLoadedUrl());
        controller.start().resume().visible();

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadow.getJavascriptInterface("flashbox") instanceof JavaScriptInterface);
        // From target 17 on, page script reaches only the bridge's @JavascriptInterface methods.
        assertTrue(activity.getApplicationInfo().targetSdkVersion >= 17);
        // Both methods the page calls must carry the annotation, or page script on this target
        // could not reach them.
        assertTrue(JavaScriptInterface.class.getMethod("doSomething", String.class)
                .isAnnotationPresent(JavascriptInterface.class));
        assertTrue(JavaScriptInterface.class.getMethod("getPhoneStatus")
                .isAnnotationPresent(JavascriptInterface.class));
        assertTrue(shadow.getWebViewClient() instanceof FBWebViewClient);
    }

    @Test
    public void withoutFlashADialogOffersTheMarketOrQuit() {
        // With no player package the view with id 8 is never created.
        FensaVioRushMobile getIt = launch(false).setup().get();
        assertNull(getIt.findViewById(8));
        // The positive button opens the player's market page and finishes the activity.
        AlertDialog dialog = click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Flash Player is not installed"));
        Intent market = shadowOf(getIt).getNextStartedActivity();
        assertEquals("market://details?id=com.adobe.flashplayer", market.getDataString());
        assertTrue(getIt.isFinishing());

        FensaVioRushMobile noMarket = launch(false).setup().get();
        // With nothing able to open the market link, the start fails, a toast explains, and the
        // activity still finishes.
        shadowOf(noMarket.getApplication()).checkActivities(true);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Market not installed.", ShadowToast.getTextOfLatestToast());
        assertTrue(noMarket.isFinishing());

        // The negative button finishes without starting anything, and a full teardown still
        // releases the wake lock though no web view was made.
        ActivityController<FensaVioRushMobile> quit = launch(false).setup();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(quit.get().isFinishing());
        quit.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
