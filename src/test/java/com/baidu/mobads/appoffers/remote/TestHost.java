/*
 * Builds the host environment the SDK tests run in under Robolectric. This covers granted
 * permissions, a local ad service reached as the JVM HTTP proxy, device facts (a cell, Wi-Fi
 * scans, a GPS fix), installed packages with launcher activities, and mounted external storage
 * with some SDK static state reset. It also reads back what the bridge sends a page: answer idles
 * the main looper until the WebView's last javascript: URL names the wanted callback, then
 * unescapes and URL-decodes its data. Messages gathers Handler messages for tests to take in
 * order. The ad service, the proxy properties and the SDK statics are all static, so they are
 * shared by every test in the JVM.
 */
package com.baidu.mobads.appoffers.remote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import stubs.AdServiceStub;

/** what a host app and its phone give the SDK: permissions, device facts, storage and the network */
public final class TestHost {
    /**
     * The MIME type used for the download in webViewStartsDownload and mapped to the "apk"
     * extension in phone().
     */
    public static final String APK = "application/vnd.android.package-archive";
    /**
     * Started on the first stub() call and then reused for the rest of the JVM's tests.
     */
    private static AdServiceStub stub;

    /** the network: the stand-in ad service, reached through the JVM's proxy setting */
    public static synchronized AdServiceStub stub() throws IOException {
        // Passes 0 to start, then reads the port actually in use back through port().
        if (stub == null) {
            stub = AdServiceStub.start(0);
        }
        // The proxy properties are written on every call, not just the first. A test that moved
        // http.proxyPort elsewhere therefore gets the service back the next time stub() runs.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        return stub;
    }

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // The application comes from RuntimeEnvironment and is shared, so these grants apply to
        // everything the test then uses it for.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    /** a phone with an SD card and room on it, new to the SDK's receiver and point records */
    public static Application phone() throws Exception {
        stub();
        // Resets DownloaderTask's private static cacheDirectory by reflection, so no directory
        // chosen in an earlier test carries over.
        Field cacheDirectory = DownloaderTask.class.getDeclaredField("cacheDirectory");
        cacheDirectory.setAccessible(true);
        cacheDirectory.set(null, "");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers sizes for the external storage directory, with 90000 of 100000 blocks free and
        // available, so space checks find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", APK);
        // Nulling these statics makes the SDK build a new install receiver and new point
        // databases, which is the "new" state the Javadoc describes.
        InstallReceiver.installReceiver = null;
        AppPointRecorder.appDatabase = null;
        AppPointRecorder.sdCardDatabase = null;
        return app();
    }

    /** a cell, two Wi-Fi networks and a GPS fix */
    public static void device(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GsmCellLocation cell = new GsmCellLocation();
        // Lac 4321 and cid 1234. getConfs reports them as "1234", "4321".
        cell.setLacAndCid(4321, 1234);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(cell);
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        wifiManager.setWifiEnabled(true);
        // The list order here, -80 then -40, is the reverse of the order getConfs reports.
        shadowOf(wifiManager).setScanResults(Arrays.asList(wifi("AA:BB:CC:00:00:01", -80), wifi("AA:BB:CC:00:00:02", -40)));
        Location location = new Location("gps");
        // A time of 1000 ms becomes the first element of the GPS array in getConfs.
        location.setTime(1000L);
        location.setLongitude(116.5);
        location.setLatitude(39.25);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("gps", location);
    }

    private static ScanResult wifi(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    /** an app on the phone, with a launcher activity */
    public static void install(Application app, String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        // sourceDir points at the app's files directory, which is a path that actually exists on
        // the test device.
        info.applicationInfo.sourceDir = app.getFilesDir().getPath();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        // The MAIN/LAUNCHER filter on <package>.Main makes the package launchable, not just
        // installed.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** the download's web view meets the file, as a web view calls its download listener */
    public static void webViewStartsDownload(DownloaderTask task, String url) {
        // Calls the download listener the task set on its WebView directly, with the APK MIME type
        // and a content length of 65536.
        shadowOf(task.webView).getDownloadListener().onDownloadStart(url, "agent", "", APK, 65536);
    }

    /** runs the main looper until the condition holds, as the phone would while the user waits */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds. Each pass idles the main looper before checking, so work
        // posted there runs, then sleeps 20 ms to let background threads progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Group 1 is the callback name. Group 2 is the data, matched greedily up to the closing
     * "')})()". DOTALL lets the data span line breaks.
     */
    private static final Pattern EVENT = Pattern.compile("javascript:.*natFireEvent\\('(.*?)', '(.*)'\\)\\}\\)\\(\\)", Pattern.DOTALL);

    /** the answer the bridge gave the page's callback: the data of the javascript: URL it loaded */
    static String answer(WebView webView, String callback) throws Exception {
        // A one-slot array lets the lambda hand out the Matcher that finally matched.
        Matcher[] m = new Matcher[1];
        await("an answer to " + callback + ", last URL " + shadowOf(webView).getLastLoadedUrl(), () -> {
            // String.valueOf turns a null URL into "null", so the wait keeps looping before
            // anything has loaded instead of failing.
            m[0] = EVENT.matcher(String.valueOf(shadowOf(webView).getLastLoadedUrl()));
            return m[0].matches() && m[0].group(1).equals(callback);
        });
        String escaped = m[0].group(2);
        StringBuilder data = new StringBuilder();
        // Removes backslash escapes: \n and \r become line breaks, and any other escaped character
        // stands for itself. For example, it\'s becomes it's.
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            if (c == '\\') {
                c = escaped.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            data.append(c);
        }
        // Each '+' becomes %2B before decoding so it stays a plus rather than turning into a
        // space. For example, "a+b%20c" decodes to "a+b c".
        return URLDecoder.decode(data.toString().replace("+", "%2B"), "UTF-8");
    }

    /** the SDK's Base64, with its '$' padding dropped */
    public static String decode(String encoded) {
        // Decodes with the standard decoder, then strips any trailing run of '$'. For example,
        // "abc$$" becomes "abc".
        String text = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        return text.replaceAll("\\$+$", "");
    }

    /** the messages a host's Handler.Callback receives */
    public static final class Messages implements Handler.Callback {
        /**
         * Filled by handleMessage on the Handler's thread and drained by next.
         */
        final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

        @Override
        public boolean handleMessage(Message msg) {
            received.add(msg);
            // Returning true tells the Handler the message was handled.
            return true;
        }

        public Message next() throws InterruptedException {
            // Idling while waiting lets messages posted to the main thread arrive. poll then
            // removes the oldest one.
            await("a message", () -> !received.isEmpty());
            return received.poll();
        }
    }
}
