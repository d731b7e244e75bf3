package com.baidu.mobads.appoffers.remote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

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

    /** the answer the bridge gave the page's callback: the data of the javascript: URL it loaded */
    static String answer(WebView webView, String callback) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(webView).getLastLoadedUrl();
            Matcher m = EVENT.matcher(String.valueOf(url));
            if (m.matches() && m.group(1).equals(callback)) {
                StringBuilder data = new StringBuilder();
                for (int i = 0; i < m.group(2).length(); i++) {
                    char c = m.group(2).charAt(i);
                    if (c == '\\') {
                        c = m.group(2).charAt(++i);
                        c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
                    }
                    data.append(c);
                }
                return URLDecoder.decode(data.toString().replace("+", "%2B"), "UTF-8");
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer to " + callback + "; last URL: " + url);
            }
            Thread.sleep(20);
        }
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
