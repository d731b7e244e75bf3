/*
 * Drives the JsInterface app-task calls that the wall page makes, with the AdServiceStub serving
 * requests. The tests check downloads, notifications, installer intents, install tracking, and
 * point records. TestHost.answer reads back the value the bridge gave a named callback through the
 * web view, and TestHost.await polls until background work reaches a condition. Methods run in
 * name order. Before each test, a stub, a phone-like application, a new OffersWebView and a bridge
 * on it are set up.
 */
package com.baidu.mobads.appoffers.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.OffersWebView;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.AdServiceStub;

/** the wall's app tasks, the download, and the install tracking */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTasksTest {
    private AdServiceStub stub;
    private Application app;
    private OffersWebView webView;
    private JsInterface bridge;

    @Before
    public void setUp() throws Exception {
        // TestHost supplies the stub service and the application. The web view and the bridge are
        // rebuilt for every test.
        stub = TestHost.stub();
        app = TestHost.phone();
        webView = new OffersWebView(app);
        bridge = new JsInterface(app, webView, false, "");
    }

    /**
     * Builds the task JSON the page sends, with the points under po and the package under pk. For
     * example, task(u, "NONE", p, 25) gives
     * {"type":2,"url":"u","status":"NONE","po":25,"pk":"p","name":"App"}. Values are not escaped,
     * so they must not contain quotes.
     */
    static String task(String url, String status, String pk, int points) {
        return "{\"type\":2,\"url\":\"" + url + "\",\"status\":\"" + status + "\",\"po\":" + points
                + ",\"pk\":\"" + pk + "\",\"name\":\"App\"}";
    }

    /**
     * Asks for the progress of a 25-point task and parses the answer, from which callers read
     * progress and pointAdded.
     */
    private JSONObject progress(String url, String status, String pk, String callback) throws Exception {
        bridge.getDLProgress(callback, task(url, status, pk, 25));
        return new JSONObject(TestHost.answer(webView, callback));
    }

    /**
     * Starts a NONE task and checks the answer, which is true for a new start and false while one
     * already runs for the same URL. It returns the DownloaderTask kept in
     * JsInterface.downloaderTasks under the URL's MD5.
     */
    private DownloaderTask start(String url, String pk, String callback, String expected) throws Exception {
        bridge.onTaskStart(callback, task(url, "NONE", pk, 25));
        assertEquals(expected, TestHost.answer(webView, callback));
        return JsInterface.downloaderTasks.get(CommonUtil.md5(url));
    }

    @Test
    public void cancelledDownloadCanStartAgain() throws Exception {
        String url = "http://apps.example/apps/cancelled.apk";
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first start posts one notification; a second start for the same URL is refused.
        start(url, "com.example.cancelled", "start1", "true");
        assertEquals(1, shadowOf(notifications).size());
        start(url, "com.example.cancelled", "start2", "false");

        // Cancelling by URL answers true, removes the notification, and lets a third start for the
        // same URL succeed.
        bridge.cancelDownload("cancel", "{\"url\":\"" + url + "\"}");
        assertEquals("true", TestHost.answer(webView, "cancel"));
        assertEquals(0, shadowOf(notifications).size());
        start(url, "com.example.cancelled", "start3", "true");
    }

    @Test
    public void noneTaskDownloadsInstallsOpensAndRecordsPoints() throws Exception {
        String url = "http://apps.example/apps/chess.apk";
        String pk = "com.example.chess";
        // Right after the start there is one notification, and progress is 0 because no bytes have
        // arrived.
        DownloaderTask task = start(url, pk, "start", "true");
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(0, progress(url, "DOWNLOADING", pk, "p1").getInt("progress"));

        // TestHost.webViewStartsDownload hands the URL to the task as the page's download would,
        // and the test waits for the count to reach 100.
        TestHost.webViewStartsDownload(task, url);
        TestHost.await("the download", () -> task.getDownloadCount() == 100);
        // The finished file is named after the URL's MD5 plus .apk and holds the stub's 65536
        // bytes, and no .tmfile partial remains.
        File apk = new File(DownloaderTask.getDirectory(app), CommonUtil.md5(url) + ".apk");
        assertEquals(65536, apk.length());
        assertFalse(new File(apk.getPath() + ".tmfile").exists());
        assertTrue(stub.requests.contains(url));
        // Completion opens the installer with an ACTION_VIEW intent on the file and the
        // TestHost.APK type, and registers the package for install tracking with its 25 points.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(TestHost.APK, install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals(100, progress(url, "DOWNLOADING", pk, "p2").getInt("progress"));
        assertEquals(25, InstallReceiver.regMap.get(pk).getPoint());

        // Installing the package and broadcasting PACKAGE_ADDED makes the receiver drop the
        // registration and open the app. After that, progress reads 300 with pointAdded true.
        TestHost.install(app, pk, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pk)));
        TestHost.await("the app opened", () -> !InstallReceiver.regMap.containsKey(pk));
        assertEquals(pk, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        JSONObject done = progress(url, "INSTALLED", pk, "p3");
        assertEquals(300, done.getInt("progress"));
        assertTrue(done.getBoolean("pointAdded"));
    }

    @Test
    public void downloadsWithoutSdCardOrServerFail() throws Exception {
        String broken = "http://apps.example/broken/file.apk";
        DownloaderTask failing = start(broken, "com.example.broken", "start1", "true");
        // The download from the broken path ends at DOWNLOAD_ERROR and shows the matching toast.
        TestHost.webViewStartsDownload(failing, broken);
        TestHost.await("the failure", () -> failing.getDownloadCount() == DownloaderTask.DOWNLOAD_ERROR);
        assertEquals(DownloaderTask.DOWNLOAD_ERROR_DESC, ShadowToast.getTextOfLatestToast());

        String url = "http://apps.example/apps/nosd.apk";
        DownloaderTask task = start(url, "com.example.nosd", "start2", "true");
        // With external storage removed, the count becomes SDCARD_PROBLEM at once and the toast
        // follows later. list() returns null, so the download directory was never created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TestHost.webViewStartsDownload(task, url);
        assertEquals(DownloaderTask.SDCARD_PROBLEM, task.getDownloadCount());
        TestHost.await("the toast", () -> DownloaderTask.SDCARD_PROBLEM_DESC.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(new File(DownloaderTask.getDirectory(app)).list());
    }

    @Test
    public void downloadWhosePageHasNotLoadedInAMinuteFails() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        DownloaderTask task = start("http://apps.example/apps/slow.apk", "com.example.slow", "start", "true");
        assertEquals(1, shadowOf(notifications).size());
        // Advancing the main looper 61 seconds while the page never starts the download makes the
        // task fail with count -3 and the error toast, and removes its notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(-3, task.getDownloadCount());
        assertEquals(DownloaderTask.DOWNLOAD_ERROR_DESC, ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void tasksByStatusInstallOrOpen() throws Exception {
        String url = "http://apps.example/apps/ready.apk";
        // With a file already at the MD5-named path, a DOWNLOADED task goes straight to the
        // installer and registers its 5 points.
        File apk = new File(DownloaderTask.getDirectory(app), CommonUtil.md5(url) + ".apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        bridge.onTaskStart("downloaded", task(url, "DOWNLOADED", "com.example.ready", 5));
        assertEquals("true", TestHost.answer(webView, "downloaded"));
        assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());
        assertEquals(5, InstallReceiver.regMap.get("com.example.ready").getPoint());

        // For INSTALLED with the package present, the bridge opens the app and records its points,
        // and DONE opens it too.
        TestHost.install(app, "com.example.open", 0);
        bridge.onTaskStart("installed", task("http://apps.example/apps/open.apk", "INSTALLED", "com.example.open", 7));
        assertEquals("true", TestHost.answer(webView, "installed"));
        assertEquals("com.example.open", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(AppPointRecorder.hasPoint(app, "com.example.open"));
        bridge.onTaskStart("done", task("http://apps.example/apps/open.apk", "DONE", "com.example.open", 7));
        assertEquals("true", TestHost.answer(webView, "done"));
        assertEquals("com.example.open", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // A NONE task without a name is refused with false.
        bridge.onTaskStart("nameless", task(url, "NONE", "com.example.ready", 5).replace(",\"name\":\"App\"", ""));
        assertEquals("false", TestHost.answer(webView, "nameless"));
    }

    @Test
    public void installReceiverUsesEachRegistrationOnce() throws Exception {
        // A one-element array lets the lambda record that the install listener ran.
        boolean[] told = new boolean[1];
        RegistedPack pack = new RegistedPack();
        pack.setPackageName("com.example.tracked");
        pack.setPoint(3);
        pack.setCurl("http://apps.example/ping?app=tracked");
        pack.setAppInstallListener(() -> told[0] = true);
        // Registers a tracked package with 3 points, a curl ping URL and an install listener. Both
        // packages are then installed, but only one of them is registered.
        InstallReceiver.getInstance(app).addPackMap(pack);
        TestHost.install(app, "com.example.tracked", 0);
        TestHost.install(app, "com.example.stranger", 0);

        // A broadcast for the unregistered package is received but starts no activity.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.stranger")));
        TestHost.await("the broadcast", () -> shadowOf(app).getBroadcastIntents().size() == 1);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The tracked package's broadcast pings its curl through the stub, runs the listener,
        // opens the app and records its points.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tracked")));
        TestHost.await("the ping", () -> stub.requests.contains(pack.getCurl()));
        assertTrue(told[0]);
        assertEquals("com.example.tracked", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(AppPointRecorder.hasPoint(app, "com.example.tracked"));

        // A second broadcast for the tracked package, the third broadcast in all, starts nothing
        // because its registration was used up.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tracked")));
        TestHost.await("the broadcast", () -> shadowOf(app).getBroadcastIntents().size() == 3);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pointRecordsOlderThan90DaysAreCleaned() {
        // Milliseconds in a day. Records are added 91 days and 89 days back.
        long day = 24L * 3600 * 1000;
        AppPointRecorder.addPoint(app, "com.example.old", System.currentTimeMillis() - 91 * day, 4);
        AppPointRecorder.addPoint(app, "com.example.recent", System.currentTimeMillis() - 89 * day, 4);
        assertTrue(AppPointRecorder.hasPoint(app, "com.example.old"));
        // Clearing both cached database handles makes the next hasPoint open them again. After
        // that, the 91-day record is gone and the 89-day one remains, so adding that package again
        // returns false.
        AppPointRecorder.appDatabase = null;
        AppPointRecorder.sdCardDatabase = null;
        assertFalse(AppPointRecorder.hasPoint(app, "com.example.old"));
        assertTrue(AppPointRecorder.hasPoint(app, "com.example.recent"));
        assertFalse(AppPointRecorder.addPoint(app, "com.example.recent", System.currentTimeMillis(), 4));
    }

    @Test
    public void oldestCacheFilesAreEvictedFirst() throws Exception {
        String url = "http://apps.example/apps/evict.apk";
        DownloaderTask task = start(url, "com.example.evict", "start", "true");
        File dir = new File(DownloaderTask.getDirectory(app));
        dir.mkdirs();
        // Files of 120, 60 and 50 MB, aged 3000, 2000 and 1000 seconds, sit in the download
        // directory before the download. After it, only the oldest file is gone.
        File oldest = sparse(new File(dir, "oldest.apk"), 120, 3000);
        File older = sparse(new File(dir, "older.apk"), 60, 2000);
        File newer = sparse(new File(dir, "newer.apk"), 50, 1000);
        TestHost.webViewStartsDownload(task, url);
        TestHost.await("the download", () -> task.getDownloadCount() == 100);
        assertFalse(oldest.exists());
        assertTrue(older.exists());
        assertTrue(newer.exists());
    }

    /**
     * setLength grows the file without writing data, so large sizes are cheap. The modified time
     * is set ageSeconds back; for example, 3000 gives fifty minutes ago.
     */
    private static File sparse(File file, int megabytes, long ageSeconds) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(megabytes * 1024L * 1024L);
        }
        file.setLastModified(System.currentTimeMillis() - ageSeconds * 1000);
        return file;
    }
}
