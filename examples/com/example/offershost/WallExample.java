/*
 * Runs a host app end to end under Robolectric, with every plain-http request routed through the
 * local AdServiceStub by the JVM proxy properties. The SDK is given an app id and the proxy
 * package, and then showOffers is called from a bare launcher activity. The intent it starts is
 * used to build the host's OffersActivity, whose body's web view reports the URL it loaded. Add,
 * subtract and read calls follow, and the test waits up to 15 seconds for each listener message;
 * poll prints null if no message arrives in time.
 */
package com.example.offershost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.baidu.mobads.appoffers.remote.OffersManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServiceStub;

/**
 * A host app opening the offer wall and keeping points, run under Robolectric against the
 * stand-in ad service: mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class WallExample {

    @Test
    public void openTheWallThenAddAndReadPoints() throws Exception {
        // The stub's port is read back with port(), so the proxy properties below point at the
        // running stub.
        AdServiceStub stub = AdServiceStub.start(0);
        // HttpURLConnection reads http.proxyHost and http.proxyPort, so these properties must be
        // set before the SDK sends its first request.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));

        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions up front, because the SDK's checks, such as
        // CommonUtil.checkPermission, ask the context whether each permission is granted.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        OffersManager.setAppSid("example-app");
        // Names the package whose OffersActivity CommonUtil.startActivity targets, which here is
        // the host's own proxy activity.
        OffersManager.setPackageName("com.example.offershost");

        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        OffersManager.showOffers(launcher);
        // Under Robolectric the launcher only records the intent it started, so the test builds
        // the wall activity from that intent itself.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        OffersActivity wall = Robolectric.buildActivity(OffersActivity.class, started).setup().get();
        System.out.println("started: " + started.getComponent().getClassName());
        System.out.println("the wall loaded: " + shadowOf(wall.body.getWebview()).getLastLoadedUrl());

        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // Each message is reduced to its method and method_param entries, and the blocking queue
        // lets the test wait for a callback on whatever thread delivers it.
        OffersManager.setPointsUpdateListener(msg -> messages.add(
                msg.getData().getString("method") + " " + msg.getData().getString("method_param")));
        OffersManager.setUserName("example-user");
        OffersManager.addPoints(launcher, 30);
        System.out.println("addPoints(30): " + messages.poll(15, TimeUnit.SECONDS));
        OffersManager.subPoints(launcher, 12);
        System.out.println("subPoints(12): " + messages.poll(15, TimeUnit.SECONDS));
        OffersManager.getPoints(launcher);
        System.out.println("getPoints(): " + messages.poll(15, TimeUnit.SECONDS));
        stub.stop();
    }
}
