/*
 * Robolectric tests that drive NativeManager, NativeResponseImpl and NativeDownloadManager against
 * the AdServiceStub and check both the callbacks and the requests the stub recorded. Each test
 * gets a fresh stub and application from TestHost. A load registers the shared Messages listener,
 * and messages.next() then returns the callbacks one at a time in arrival order. Click tests go
 * through messages too, while the helpers received and monitorLog read back the query parameters
 * that reached the stub, such as the ad request and the monitor logs.
 */
package com.baidu.mobads.appoffers.remote.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.baidu.mobads.appoffers.remote.AppPointRecorder;
import com.baidu.mobads.appoffers.remote.DownloaderTask;
import com.baidu.mobads.appoffers.remote.InstallReceiver;
import com.baidu.mobads.appoffers.remote.TestHost;
import com.baidu.mobads.appoffers.remote.util.CommonUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServiceStub;

/** native ads, their clicks, and the monitor logs */
@RunWith(RobolectricTestRunner.class)
public class NativeAdsTest {
    private AdServiceStub stub;
    private Application app;
    private final TestHost.Messages messages = new TestHost.Messages();

    @Before
    public void setUp() throws Exception {
        stub = TestHost.stub();
        app = TestHost.phone();
        // Clearing the static sInstance field makes the next getInstance build a new manager with
        // empty downloadTasks and downloadInfos, instead of reusing one filled by an earlier test.
        Field instance = NativeDownloadManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Returns only the first callback, whether it is onNativeLoad or onNativeFail, and builds a
     * new NativeManager on each call.
     */
    private Message load(int count) throws InterruptedException {
        NativeManager manager = new NativeManager(app, "native-app", "slot-5");
        manager.setRequestAdCallbackListener(messages);
        manager.loadAd(count);
        return messages.next();
    }

    @SuppressWarnings("unchecked")
    private List<NativeResponseImpl> loadAds(int count) throws InterruptedException {
        Message message = load(count);
        assertEquals("onNativeLoad", message.getData().getString("method"));
        return (List<NativeResponseImpl>) message.obj;
    }

    private static List<String> packages(List<NativeResponseImpl> ads) {
        List<String> packages = new ArrayList<>();
        for (NativeResponseImpl ad : ads) {
            packages.add(ad.getAppPackage());
        }
        return packages;
    }

    /** the decoded parameter of each request that the stand-in got at that path */
    private List<String> received(String path, String parameter) {
        List<String> values = new ArrayList<>();
        // Copying the synchronized list first avoids iterating it while server threads are still
        // adding requests.
        for (String request : new ArrayList<>(stub.requests)) {
            Uri uri = Uri.parse(request);
            if (uri.getPath().equals(path) && uri.getQueryParameter(parameter) != null) {
                // getQueryParameter turns '+' into a space, so spaces are turned back into '+'
                // before TestHost.decode sees the value.
                values.add(TestHost.decode(uri.getQueryParameter(parameter).replace(' ', '+')));
            }
        }
        return values;
    }

    /** the last monitor log in that state, as the stand-in got it */
    private String monitorLog(String state) throws InterruptedException {
        String[] extra = new String[1];
        TestHost.await("monitor log " + state, () -> {
            // Later matches overwrite earlier ones, so the newest log in that state wins, and the
            // await keeps polling until one exists.
            for (String value : received("/ad.log", "extra2")) {
                // The comma after the state makes the state match only the whole first field.
                extra[0] = value.startsWith(state + ",") ? value : extra[0];
            }
            return extra[0] != null;
        });
        return extra[0];
    }

    @Test
    public void loadAdAsksWithTheDeviceThenFiltersAndSortsTheAds() throws Exception {
        // Without this setup the click test loads puzzle, chess, maps and tuner. Here maps is
        // installed and puzzle has a point, and exactly those two are missing from the result.
        TestHost.device(app);
        TestHost.install(app, "com.example.maps", 0);
        AppPointRecorder.addPoint(app, "com.example.puzzle", System.currentTimeMillis(), 60);
        Message message = load(6);
        assertEquals("onNativeLoad", message.getData().getString("method"));
        @SuppressWarnings("unchecked")
        List<NativeResponseImpl> ads = (List<NativeResponseImpl>) message.obj;
        assertEquals(List.of("com.example.chess", "com.example.tuner"), packages(ads));
        // The JSON info sent with the callback lists the same ads in the same order.
        JSONArray info = new JSONObject(message.getData().getString("p_jsonInfo")).getJSONArray("");
        assertEquals("com.example.chess", info.getJSONObject(0).getString("pk"));
        assertEquals(2, info.length());

        List<String> requests = received("/cpro/ui/mads.php", "code2");
        String query = requests.get(requests.size() - 1);
        // Each part must be a whole field: with "&n=6", a query holding "&n=60&" fails, because
        // neither "&n=6&" nor a trailing "&n=6" is present.
        for (String part : new String[] {"&n=6", "&appid=native-app", "&apid=slot-5", "&sw=320", "&sh=470",
                "&cid=1234_4321_0", "&wi=aabbcc000002_40|aabbcc000001_80", "&g=1000.0_116.5_39.25"}) {
            assertTrue(query, query.contains(part + "&") || query.endsWith(part));
        }
        // The load log ends in two empty fields, where the impression and click logs below carry
        // the package and its id.
        assertTrue(monitorLog("aa").endsWith(",,"));
    }

    @Test
    public void loadAdFailsWhenNoAdIsLeftOrTheServerFails() throws Exception {
        TestHost.install(app, "com.example.chess", 0);
        TestHost.install(app, "com.example.maps", 0);
        Message none = load(4);
        assertEquals("onNativeFail", none.getData().getString("method"));
        // With chess and maps installed, nothing is left after filtering and the load fails with
        // this reason.
        assertEquals("response ad number is zero", none.getData().getString("p_reason"));
        NativeManager manager = new NativeManager(app, "native-app", "slot-5");
        manager.setRequestAdCallbackListener(messages);
        // A body that is not the expected JSON also ends in onNativeFail.
        manager.handleResponse("<html>busy</html>");
        assertEquals("onNativeFail", messages.next().getData().getString("method"));

        // The socket is closed before the load, so its free port refuses the proxy connection and
        // the request fails with a connection error.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        assertEquals("Network Connection Exception", load(2).getData().getString("p_reason"));
    }

    /**
     * Discards every callback before the first one with that method, and blocks as long as
     * messages.next blocks.
     */
    private Message next(String method) throws InterruptedException {
        while (true) {
            Message message = messages.next();
            if (method.equals(message.getData().getString("method"))) {
                return message;
            }
        }
    }

    private void installed(String packageName) {
        TestHost.install(app, packageName, 0);
        // Installs the package first and then sends the broadcast, so anything that handles the
        // broadcast finds the package already present.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    @Test
    public void clickOpensInstallsOrDownloadsTheApp() throws Exception {
        List<NativeResponseImpl> ads = loadAds(6);
        assertEquals(List.of("com.example.puzzle", "com.example.chess", "com.example.maps", "com.example.tuner"),
                packages(ads));
        NativeResponseImpl puzzle = ads.get(0), chess = ads.get(1), maps = ads.get(2), tuner = ads.get(3);

        chess.recordImpression(null);
        assertTrue(monitorLog("ab").endsWith(",com.example.chess,c-chess"));
        TestHost.install(app, "com.example.chess", 0);
        // An installed app is opened rather than downloaded, and the click logs state ac and
        // records a point for the package.
        chess.handleClick(null, messages);
        assertTrue(monitorLog("ac").endsWith(",com.example.chess,c-chess"));
        assertEquals("com.example.chess", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(AppPointRecorder.hasPoint(app, "com.example.chess"));

        String tunerUrl = "http://apps.example/apps/tuner.apk";
        // A file already named by the MD5 of the URL in the download directory makes the click
        // open it for installing instead of downloading.
        File file = new File(DownloaderTask.getDirectory(app), CommonUtil.md5(tunerUrl) + ".apk");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        tuner.handleClick(null, messages);
        assertEquals(Uri.fromFile(file), shadowOf(app).getNextStartedActivity().getData());
        installed("com.example.tuner");
        next("onInstalled");

        String mapsUrl = "http://apps.example/apps/maps.apk";
        NativeDownloadManager manager = NativeDownloadManager.getInstance(app);
        maps.handleClick(null, messages);
        // The task is added asynchronously, under the MD5 of the URL, so the test waits for it
        // before handing the URL over.
        TestHost.await("the download task", () -> manager.downloadTasks.containsKey(CommonUtil.md5(mapsUrl)));
        TestHost.webViewStartsDownload(manager.downloadTasks.get(CommonUtil.md5(mapsUrl)), mapsUrl);
        // Earlier progress values are skipped until the download reports 100.
        while (!"100".equals(next("onProgress").getData().getString("p_progress"))) {
            // the progress climbs as the file arrives
        }
        // The install broadcast is sent only after the package is registered, so it triggers
        // onInstalled and the ping request.
        TestHost.await("the registration", () -> InstallReceiver.regMap.containsKey("com.example.maps"));
        installed("com.example.maps");
        next("onInstalled");
        TestHost.await("the ping", () -> stub.requests.contains("http://apps.example/ping?app=maps"));

        puzzle.handleClick(null, messages);
        TestHost.await("the download task", () -> manager.downloadTasks.containsKey(CommonUtil.md5("http://apps.example/apps/puzzle.apk")));
        for (NativeDownloadManager.DownloadInfo info : new ArrayList<>(manager.downloadInfos)) {
            // Moving each start time back 21 minutes makes the running puzzle download count as
            // timed out, which fails it with this reason.
            info.mTimestampOfDownloadBegin -= 21 * 60 * 1000L;
        }
        assertEquals("download timeout", next("onFailed").getData().getString("p_reason"));
    }

    @Test
    public void atMostTwentyDownloadsAtOnce() {
        NativeDownloadManager manager = NativeDownloadManager.getInstance(app);
        List<String> failures = new ArrayList<>();
        // Twenty downloads are accepted, and the twenty-first is refused through its own
        // listener's onFailed with the limit message, while the count of kept downloads stays at
        // 20.
        for (int i = 1; i <= 21; i++) {
            NativeDownloadManager.DownloadInfo info = new NativeDownloadManager.DownloadInfo();
            info.mDownloadUrl = "http://apps.example/apps/many-" + i + ".apk";
            info.mAppPackage = "com.example.many" + i;
            info.mDownloadListener = new NativeDownloadManager.AppDownloadListener() {
                public void onProgress(int progress) {
                }

                public void onInstalled() {
                }

                public void onFailed(String reason) {
                    failures.add(reason);
                }
            };
            manager.startDownload(info);
        }
        assertEquals(List.of("最多允许同时下载20个app"), failures);
        assertEquals(20, manager.downloadInfos.size());
    }
}
