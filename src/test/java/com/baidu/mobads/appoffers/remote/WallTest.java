/*
 * Tests configuration, opening the wall, and the wall screen inside the host's OffersActivity,
 * which holds the SDK's OffersActivity as its body field. App id and channel come from manifest
 * meta-data when the setters hold null. Setter values then appear in the ad-request JSON built by
 * JsInterface. showOffers logs and starts nothing without an app id. With one, it starts
 * <package>.OffersActivity and passes the place id, the fullscreen state and the wall URL as
 * string extras. The screen tests drive the back and R keys, load errors, restart, destroy and the
 * page's progress status.
 */
package com.baidu.mobads.appoffers.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import com.baidu.mobads.appoffers.remote.util.OffersWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** configuration, opening the wall, and the wall screen */
@RunWith(RobolectricTestRunner.class)
public class WallTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestHost.app();
        // The started class name is built from this package with ".OffersActivity" appended.
        OffersManager.setPackageName("com.example.offershost");
    }

    @Test
    public void configurationComesFromMetaDataThenFromTheSetters() throws Exception {
        Bundle meta = new Bundle();
        meta.putString(DeviceManager.APPSID, "meta-id");
        meta.putString(DeviceManager.APPCHL, "meta-channel");
        // Writes the meta-data into the package info that the PackageManager returns for this app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // Nulling the setters makes the getters fall back to the meta-data above.
        OffersManager.setAppSid(null);
        OffersManager.setAppChannel(null);
        assertEquals("meta-id", DeviceManager.getAppId(app));
        assertEquals("meta-channel", DeviceManager.getAppChannel(app));

        OffersManager.setAppSid("set-id");
        OffersManager.setAppSec("set-sec");
        OffersManager.setAppChannel("set-channel");
        OffersManager.setProxyLoader(getClass().getClassLoader());
        JSONObject confs = JsInterface.createJsonOfRequestAdParameters(app, "slot-1");
        assertEquals("set-id", confs.getString(JsInterface.APPSID));
        // The secret comes back with "_cpr" appended, so "set-sec" becomes "set-sec_cpr".
        assertEquals("set-sec_cpr", confs.getString(JsInterface.APPSEC));
        assertEquals("set-channel", confs.getString(JsInterface.CHID2));
        assertEquals("slot-1", confs.getString(JsInterface.APID));
        assertEquals("9.9", confs.getString(JsInterface.P_VER));
    }

    @Test
    public void showOffersStartsTheHostActivityOnlyWithAnAppId() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        OffersManager.setAppSid(null);
        OffersManager.showOffers(launcher);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // Without an app id no activity starts, and a log line mentioning appId explains why.
        assertTrue(ShadowLog.getLogsForTag("Mobads SDK").stream().anyMatch(l -> l.msg.contains("appId")));

        OffersManager.setAppSid("wall-app");
        // FLAG_FULLSCREEN on the launcher's window arrives as the string extra "true", not as a
        // boolean.
        launcher.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        OffersManager.showOffersWithPlaceId(launcher, "place-7");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.example.offershost.OffersActivity", intent.getComponent().getClassName());
        assertEquals("place-7", intent.getStringExtra("placeId"));
        assertEquals("true", intent.getStringExtra("isFullScreen"));
        assertTrue(intent.getStringExtra("curl").endsWith("/wall/wall.htm"));
    }

    /**
     * Opens the wall the way a host would, then builds the intent that was started into a fully
     * set-up host activity.
     */
    static ActivityController<com.example.offershost.OffersActivity> openWall() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        OffersManager.setAppSid("wall-app");
        OffersManager.showOffers(launcher);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(com.example.offershost.OffersActivity.class, intent).setup();
    }

    private static boolean back(Activity activity) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void wallScreenLoadsAndAnswersKeysErrorsAndItsLifecycle() throws Exception {
        ActivityController<com.example.offershost.OffersActivity> controller = openWall();
        com.example.offershost.OffersActivity host = controller.get();
        OffersActivity wall = host.body;
        OffersWebView webView = wall.getWebview();
        ShadowWebView shadow = shadowOf(webView);
        String curl = host.getIntent().getStringExtra("curl");
        // The loaded URL is the curl extra with a v parameter appended.
        assertEquals(curl + "?v=20150819", shadow.getLastLoadedUrl());
        assertSame(wall.jsInterface, shadow.getJavascriptInterface("MobadsSdk"));
        // The loading dialog appears only after the main looper runs. onPageFinished for curl,
        // followed by another idle, dismisses it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        WebViewClient client = shadow.getWebViewClient();
        client.onPageFinished(webView, curl);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // While the WebView has history, back calls goBack. Once watchBack has a callback, back
        // answers the page instead: the goBack count stays 1 and the activity stays open.
        shadow.setCanGoBack(true);
        assertTrue(back(host));
        assertEquals(1, shadow.getGoBackInvocations());
        wall.jsInterface.watchBack("onBack");
        assertTrue(back(host));
        assertEquals("", TestHost.answer(webView, "onBack"));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(host.isFinishing());

        // The R key reloads the page.
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R));
        assertEquals(1, shadow.getReloadInvocations());

        // An error for a URL other than the wall's is ignored. An error for the wall's own URL
        // loads the network error page, with curl (without the v parameter) as the base URL.
        client.onReceivedError(webView, -2, "offline", "http://elsewhere.example/page");
        assertNull(shadow.getLastLoadDataWithBaseURL());
        client.onReceivedError(webView, -2, "offline", curl + "?v=20150819");
        assertEquals(OffersUtil.getNetworkErrorPage(), shadow.getLastLoadDataWithBaseURL().data);
        assertEquals(curl, shadow.getLastLoadDataWithBaseURL().baseUrl);

        // onRestart fires the callback registered with watchResume.
        wall.jsInterface.watchResume("onShow");
        wall.onRestart();
        assertEquals("", TestHost.answer(webView, "onShow"));

        // Destroying the activity destroys the WebView and clears the back watcher.
        controller.pause().stop().destroy();
        assertTrue(shadow.wasDestroyCalled());
        assertFalse(wall.jsInterface.hasWatchBack());
    }

    @Test
    public void backWithoutHistoryFinishesTheWall() {
        com.example.offershost.OffersActivity host = openWall().get();
        // The shadow WebView has no history by default, so back finishes the activity.
        assertTrue(back(host));
        assertTrue(host.isFinishing());
    }

    @Test
    public void pageWithoutProgressClosesTheWall() {
        com.example.offershost.OffersActivity host = openWall().get();
        // hasProgress true keeps the wall open, while false finishes the host activity.
        host.body.jsInterface.changeProgressStatus("{\"hasProgress\":true}");
        assertFalse(host.isFinishing());
        host.body.jsInterface.changeProgressStatus("{\"hasProgress\":false}");
        assertTrue(host.isFinishing());
    }
}
