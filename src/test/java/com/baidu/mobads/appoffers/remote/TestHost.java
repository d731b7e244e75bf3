package com.baidu.mobads.appoffers.remote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
