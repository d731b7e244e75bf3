package com.baidu.mobads.appoffers.remote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.AdServiceStub;

/** what a host app gives the SDK: its permissions, and the network, here the stand-in ad service */
final class TestHost {
    private static AdServiceStub stub;

    static synchronized AdServiceStub stub() throws IOException {
        if (stub == null) {
            stub = AdServiceStub.start(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        return stub;
    }

    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    private static final Pattern EVENT = Pattern.compile("javascript:.*natFireEvent\\('(.*?)', '(.*)'\\)\\}\\)\\(\\)", Pattern.DOTALL);

    /** runs the main looper until the condition holds, as the phone would while the user waits */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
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

    /** the answer the bridge gave the page's callback: the data of the javascript: URL it loaded */
    static String answer(WebView webView, String callback) throws Exception {
        Matcher[] m = new Matcher[1];
        await("an answer to " + callback + ", last URL " + shadowOf(webView).getLastLoadedUrl(), () -> {
            m[0] = EVENT.matcher(String.valueOf(shadowOf(webView).getLastLoadedUrl()));
            return m[0].matches() && m[0].group(1).equals(callback);
        });
        String escaped = m[0].group(2);
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            if (c == '\\') {
                c = escaped.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            data.append(c);
        }
        return URLDecoder.decode(data.toString().replace("+", "%2B"), "UTF-8");
    }

    /** an app on the phone, with a launcher activity */
    static void install(Application app, String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = app.getFilesDir().getPath();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** the messages a host's Handler.Callback receives */
    static final class Messages implements Handler.Callback {
        final BlockingQueue<Bundle> received = new LinkedBlockingQueue<>();

        @Override
        public boolean handleMessage(Message msg) {
            received.add(msg.getData());
            return true;
        }

        Bundle next() throws InterruptedException {
            Bundle data = received.poll(15, TimeUnit.SECONDS);
            if (data == null) {
                throw new AssertionError("no message");
            }
            return data;
        }
    }
}
