/*
 * Tests the JsInterface bridge that a wall page calls. Each bridge call sends its answer back by
 * loading a javascript: URL into the OffersWebView. TestHost.answer waits for the URL that names a
 * given callback and extracts its data. The tests cover the configuration object with its device
 * facts, the network type, the operator and user-installed apps, bare acknowledgements, and side
 * effects such as toasts, reloads and the settings screen. They also cover nativeAjax against the
 * local ad service, which is reached through the JVM proxy. setUp builds a fresh bridge for each
 * test.
 */
package com.baidu.mobads.appoffers.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.baidu.mobads.appoffers.remote.util.OffersWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** the bridge's information calls and nativeAjax */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Application app;
    private OffersWebView webView;
    private JsInterface bridge;

    @Before
    public void setUp() {
        app = TestHost.app();
        webView = new OffersWebView(app);
        // The true flag is the mode in which backPressed leaves the activity open, as the last
        // lines of the third test show. "slot-9" comes back as the APID field of getConfs.
        bridge = new JsInterface(app, webView, true, "slot-9");
    }

    @Test
    public void getConfsCarriesTheDeviceAndTheUser() throws Exception {
        // Device facts, the app sid and the user name must all be set before getConfs runs,
        // because the answer is built from them at call time.
        TestHost.device(app);
        OffersManager.setAppSid("bridge-app");
        OffersManager.setUserName("dora");

        bridge.getConfs("confs");
        JSONObject confs = new JSONObject(TestHost.answer(webView, "confs"));
        assertEquals("bridge-app", confs.getString(JsInterface.APPSID));
        assertEquals("slot-9", confs.getString(JsInterface.APID));
        assertEquals("dora", confs.getString(JsInterface.USER));
        // TestHost.device sets lac 4321 and cid 1234, and the cell array lists the cid first:
        // "1234", then "4321".
        assertEquals("[[\"1234\",\"4321\",\"0\"]]", confs.getJSONArray(JsInterface.CELL).toString());
        // The scan results were AA:BB:CC:00:00:01 at -80 and AA:BB:CC:00:00:02 at -40. They come
        // back lowercased, without colons, with the level made positive, and with the -40 network
        // listed first.
        assertEquals("[[\"aabbcc000002\",\"40\"],[\"aabbcc000001\",\"80\"]]", confs.getJSONArray(JsInterface.WIFI).toString());
        JSONArray gps = confs.getJSONArray(JsInterface.GPS);
        // The GPS array holds fix time, longitude and latitude, in that order: 1000, 116.5 and
        // 39.25, as set in TestHost.device.
        assertEquals(1000.0, gps.getDouble(0), 0);
        assertEquals(116.5, gps.getDouble(1), 0);
        assertEquals(39.25, gps.getDouble(2), 0);
    }

    @Test
    public void networkOperatorAndInstalledUserApps() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network answers "wifi". Setting a null active network, two lines
        // later, answers "none".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        bridge.getActiveType("type1");
        assertEquals("wifi", TestHost.answer(webView, "type1"));
        shadowOf(cm).setActiveNetworkInfo(null);
        bridge.getActiveType("type2");
        assertEquals("none", TestHost.answer(webView, "type2"));

        // getIsp passes the telephony network operator string through unchanged.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("46001");
        bridge.getIsp("isp");
        assertEquals("46001", TestHost.answer(webView, "isp"));

        // Flags of 0 mark a user app and FLAG_SYSTEM marks a system app. Only the user app
        // appears, listed under the key "p".
        TestHost.install(app, "com.example.user", 0);
        TestHost.install(app, "com.example.system", ApplicationInfo.FLAG_SYSTEM);
        bridge.getInstalled("installed");
        String installed = TestHost.answer(webView, "installed");
        assertTrue(installed, installed.contains("\"p\":\"com.example.user\""));
        assertFalse(installed, installed.contains("com.example.system"));
    }

    @Test
    public void acknowledgementsTipsSettingsAndBack() throws Exception {
        // These three calls only acknowledge: each answers its callback with empty data. For
        // invoke, the callback is the second argument.
        bridge.onJsReady("ready", "{}");
        assertEquals("", TestHost.answer(webView, "ready"));
        bridge.setConfs("{}", "confs-set");
        assertEquals("", TestHost.answer(webView, "confs-set"));
        bridge.invoke("plugin", "invoked", "fun", "func");
        assertEquals("", TestHost.answer(webView, "invoked"));

        bridge.setAppTip("50% more");
        // The toast text can be read only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50% more", ShadowToast.getTextOfLatestToast());
        // the page calls the bridge on a background thread; the reload waits for the main thread
        Thread page = new Thread(bridge::refreshUrl);
        page.start();
        page.join();
        // Zero reloads after the join shows the reload was handed to the main looper rather than
        // run on the calling thread. Idling the looper then performs exactly one.
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // setNetworkState opens the wireless settings screen, which shows up as the application's
        // next started activity.
        bridge.setNetworkState();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same call finishes the activity only when the bridge is built with false.
        new JsInterface(activity, webView, true, "").backPressed();
        assertFalse(activity.isFinishing());
        new JsInterface(activity, webView, false, "").backPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nativeAjaxAnswersBySuccessTimeoutOrError() throws Exception {
        // Requests to ajax.example reach the local service only because stub() points the JVM HTTP
        // proxy at it.
        TestHost.stub();
        // The arguments are the URL, a timeout in milliseconds, and the success, timeout and error
        // callbacks. The echoed text shows that a quote and a percent sign survive the trip
        // through the javascript: URL.
        bridge.nativeAjax("http://ajax.example/echo?text=it%27s%20100%25", 4000, "ok1", "late1", "bad1");
        assertEquals("it's 100%", TestHost.answer(webView, "ok1"));
        // A 1500 ms delay against a 1000 ms timeout goes to the timeout callback, which carries
        // the exception class name.
        bridge.nativeAjax("http://ajax.example/echo?text=slow&delay=1500", 1000, "ok2", "late2", "bad2");
        assertEquals("java.net.SocketTimeoutException", TestHost.answer(webView, "late2"));
        // An unknown path goes to the error callback, and its message contains the requested URL.
        bridge.nativeAjax("http://ajax.example/missing", 4000, "ok3", "late3", "bad3");
        assertTrue(TestHost.answer(webView, "bad3").contains("ajax.example/missing"));
    }
}
