/*
 * Downloads one app-offer file per instance by loading its URL in a WebView and, once the page
 * starts a download, fetching that URL on a background AsyncTask into a cache directory shared by
 * all instances. The constructor keys the URL by its md5 in a static state map, reserves a
 * notification id and posts a progress notification. DownloadStartListener records the MIME type
 * and a file extension, then DownloadTask streams to a ".tmfile" temporary file, renames it on
 * success and installs an APK or opens or reports other files. The failure codes end in
 * cancelDownload, which drops the map entry so the URL can be requested again, and downloadCount
 * holds either the progress percentage or the final result code.
 */
package com.baidu.mobads.appoffers.remote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;
import com.baidu.mobads.appoffers.remote.util.SafeWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance handles one URL; its fields (filePath, mimeType, fileExtension, downloadCount) are
 * written by the constructor, the listener and the inner task in turn.
 */
public class DownloaderTask {
  /**
   * download informations ,contains some info of the app
   */

  public static class DownloadParameter {
    private String url;
    private String appName;
    private String packageName;
    /**
     * Stays null unless set; it is only read after an APK download, when it is copied into the
     * RegistedPack.
     */
    private RegistedPack.AppInstallListener appInstallListener = null;
    private int points;
    private String curl;

    public RegistedPack.AppInstallListener getAppInstallListener() {
      return appInstallListener;
    }

    public String getAppName() {
      return appName;
    }

    public String getCurl() {
      return curl;
    }

    public String getPackageName() {
      return packageName;
    }

    public int getPoints() {
      return points;
    }

    public String getUrl() {
      return url;
    }

    public DownloadParameter setAppInstallListener(
        RegistedPack.AppInstallListener listener) {
      this.appInstallListener = listener;
      return this;
    }

    public DownloadParameter setAppName(String appName) {
      this.appName = appName;
      return this;
    }

    public DownloadParameter setCurl(String curl) {
      this.curl = curl;
      return this;
    }

    public DownloadParameter setPackageName(String pkgName) {
      this.packageName = pkgName;
      return this;
    }

    public DownloadParameter setPoints(int points) {
      this.points = points;
      return this;
    }

    public DownloadParameter setUrl(String url) {
      this.url = url;
      return this;
    }
  }

  /**
   * downloads the file in the background and reports the progress
   */
  class DownloadTask extends AsyncTask {

    /**
     * Uses the mimeType captured in onDownloadStart as the intent type; FLAG_ACTIVITY_NEW_TASK is
     * needed because startActivity is called on mContext, which may not be an Activity.
     */
    public Intent createOpenIntent(File file) {
      Uri uri = Uri.fromFile(file);
      String type = mimeType;
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setDataAndType(uri, type);
      return intent;
    }

    /**
     * downloads the url given as first parameter into the cache directory
     */
    protected Integer downloadFile(String... params) {
      int result = DOWNLOAD_COMPLETE;
      String urlstr = params[0];
      try {
        // An extension taken from the URL is kept only if it starts with "."; otherwise it comes
        // from the MIME type, e.g. "image/png" gives "png" and then ".png", while an unknown type
        // leaves just ".".
        if (fileExtension == null || fileExtension.equals("")
            || (!fileExtension.startsWith("."))) {
          fileExtension = "." + changeMimeToExt(mimeType);
        }
        // The file name is the md5 key plus the extension, so the same URL always maps to the same
        // file.
        filePath = urlKey + fileExtension;
        Logger.debugObjects(DTAG, "fileName=" + filePath);
        // An empty cacheDirectory means getCachePath failed, so fall back to the external storage
        // root.
        if (!cacheDirectory.contains("/")) {// get cache failed!
          File sdDir = Environment.getExternalStorageDirectory();
          if (sdDir != null) {
            cacheDirectory = sdDir.getAbsolutePath() + "/bdwallcache2";
          }
        }
        File cacheDir = new File(cacheDirectory);
        Logger.debug("cacheDir.getAbsolutePath()=" + cacheDir.getAbsolutePath());
        if (!cacheDir.exists()) {
          // mkdir creates only the last path level; a failure is only logged, and the later write
          // then fails and yields FILE_SAVE_PROBLEM.
          boolean isMakeDirSuccess = cacheDir.mkdir();
          if (!isMakeDirSuccess) {
            Logger.error("bdwallcache2 mkdir failed");
          }
        }
        // Eviction runs before the new file exists, so space is freed before the download rather
        // than counting the file being written.
        evictOldCacheFiles(cacheDirectory);

        // Writing to "<dir>/<md5><ext>.tmfile" keeps partial data under a name the eviction filter
        // never matches; handleResult removes the suffix after success.
        filePath = cacheDirectory + "/" + filePath + ".tmfile";
        Logger.debugObjects(DTAG, "fileName=" + filePath);
        File tmFile = new File(filePath);
        // A temp file left by an earlier attempt is removed so the new write starts from nothing.
        if (tmFile.exists()) {
          tmFile.delete();
        }
        HttpURLConnection urlcon = CommonUtil.openConnection(mContext, urlstr, 40000,
            60 * 1000);
        urlcon.connect();
        InputStream is = urlcon.getInputStream();

        // Storage is checked only after the connection is open; when it is not mounted, the stream
        // is closed without being read.
        if (!(Environment.getExternalStorageState()
            .equals(Environment.MEDIA_MOUNTED))) {
          Logger.debugObjects(DTAG, "SD Card Error");
          result = SDCARD_PROBLEM;
        } else {
          // The reported content length is the denominator for the progress percentage in
          // writeStreamToFile.
          long total = urlcon.getContentLength();
          Logger.debugObjects(DTAG, "the response contentlength is:" + total);
          boolean writeresult = writeStreamToFile(filePath, is, total);
          if (!writeresult) { // download failed
            Logger.debugObjects(DTAG, "SD Card Error");
            result = FILE_SAVE_PROBLEM;
          } else { // download successed
            // Removes the progress notification as soon as the bytes are on disk; handleResult
            // cancels the same id again.
            notificationManager.cancel(notificationId);
          }
        }
        is.close();
        urlcon.disconnect();
      } catch (Exception e) {
        Logger.debug(e);
        result = DOWNLOAD_ERROR;
      }
      return result;
    }

    /**
     * Stores the code in downloadCount, so getDownloadCount reports 100 after success or a
     * negative code after failure.
     */
    protected void handleResult(Integer result) {
      super.onPostExecute(result);
      Logger.debugObjects(DTAG, "onPostExecute, result=", result);

      if (result != null) {
        downloadCount = result;
      }

      switch (result) {
        case DOWNLOAD_COMPLETE : {

          // Marks the key true, so a later constructor for the same URL shows the
          // already-downloaded message instead of starting again; only cancelDownload removes it.
          putDownloadState(urlKey, true);
          notificationManager.cancel(notificationId);

          // Strips the suffix, e.g. ".../abc.apk.tmfile" becomes ".../abc.apk"; a failed rename is
          // only logged, and filePath still names the final file.
          if (filePath.endsWith(".tmfile")) {
            File tmFile = new File(filePath);
            filePath = filePath.substring(0,
                (filePath.length() - (".tmfile").length()));
            File savedFile = new File(filePath);

            if (tmFile != null && tmFile.exists()) {
              if (tmFile.renameTo(savedFile)) {
                Logger.debugObjects(DTAG, "rename success");
              } else {
                Logger.debugObjects(DTAG, "rename failed");
              }
            } else {
              Logger.debugObjects(DTAG, "tmFile not exists");
            }
          }
          // Either the extension or the MIME type is enough to treat the file as an APK.
          if (fileExtension.equals(".apk")
              || mimeType.equalsIgnoreCase("application/vnd.android.package-archive")) {
            try {
              OffersUtil.installApp(mContext, filePath);
              Logger.debugObjects(DTAG, "pkName:",
                  downloadParameter.getPackageName(), "mDownloadInfo.getUrl():",
                  (downloadParameter.getUrl()), "points:",
                  (downloadParameter.getPoints()));
              // After starting the install, the package name, url, points, curl and listener are
              // handed to InstallReceiver's package map.
              RegistedPack pack = new RegistedPack();
              pack.setPackageName(downloadParameter.getPackageName());
              pack.setUrl(downloadParameter.getUrl());
              pack.setPoint(downloadParameter.getPoints());
              pack.setCurl(downloadParameter.getCurl());
              pack.setAppInstallListener(
                  downloadParameter.getAppInstallListener());
              InstallReceiver.getInstance(mContext).addPackMap(pack);
            } catch (Exception e) {
              Logger.debug(DTAG, e);
            }
          } else {// other file type
            // Video and image files are opened in a viewer; any other type only gets a toast
            // showing the saved path.
            if (mimeType.contains("video") || mimeType.contains("image")) {
              Intent i = createOpenIntent(new File(filePath));
              mContext.startActivity(i);
            } else {
              Toast.makeText(mContext, "文件已存储到：" + filePath, Toast.LENGTH_LONG)
                  .show();
            }
          }

          // The WebView is destroyed here only on success; the failure codes destroy it through
          // cancelDownload.
          if (webView != null) {
            webView.destroy();
          }
          break;
        }
        // Each failure code shows its own message, and cancelDownload clears the state entry so
        // the URL can be retried.
        case SDCARD_PROBLEM : {
          cancelDownload(SDCARD_PROBLEM_DESC);
          break;
        }
        case FILE_SAVE_PROBLEM : {
          cancelDownload(FILE_SAVE_PROBLEM_DESC);
          break;
        }
        case DOWNLOAD_ERROR : {
          cancelDownload(DOWNLOAD_ERROR_DESC);
          break;
        }
      }
    }

    @Override
    protected  Object doInBackground(Object[] params) {
      // execute is given a String[], which the varargs call passes through as params itself, so
      // this cast succeeds.
      return this.downloadFile((String[])params);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
    }

    @Override
    protected  void onPostExecute(Object o) {
      this.handleResult((Integer)o);
    }

    /**
     * write the stream data to a file and update the progress notification
     *
     * @return true if the whole stream was written
     */
    public boolean writeStreamToFile(String filename, InputStream is,
                                     long total) {
      File file = new File(filename);
      try {
        FileOutputStream fos = new FileOutputStream(file);
        byte[] buffer = new byte[2048];
        int readCount = 0;
        int currentCount = 0;
        while ((readCount = is.read(buffer)) != -1) {
          fos.write(buffer, 0, readCount);

          currentCount += readCount;
          // Multiplying by 100L keeps the arithmetic in long, so currentCount*100 cannot overflow
          // int for files above about 21 MB.
          int percent = (int) (((currentCount) * 100L) / total);
          if (percent > downloadCount) {
            downloadCount++;
            String name = downloadParameter.getAppName();
            String txt = DOWNLOAD_ING_DESC + percent + "%";
            // Below Android M the existing Notification is updated in place; from M on, the stored
            // builder is reused, so its icon and ticker carry over.
            if (isLegacyNotificationApi()) {
              notification.setLatestEventInfo(mContext, name, txt,
                  pendingIntent);
            } else {
              notification = buildNotificationByReflection(notificationBuilder, name, txt, pendingIntent);
            }
            notificationManager.notify(notificationId, notification);
          }
        }
        fos.flush();
        fos.close();
        // Returns true only after the whole stream is written; any exception is logged and gives
        // false, which downloadFile maps to FILE_SAVE_PROBLEM.
        return true;
      } catch (FileNotFoundException e) {
        Logger.debug(e);
      } catch (IOException e) {
        Logger.debug(e);
      } catch (Exception e) {
        Logger.debug(e);
      }
      return false;
    }
  }

  /**
   * DownloadListener for webView.setDownloadListener to get download events
   */
  private class DownloadStartListener implements DownloadListener {
    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition,
                                String mimetype,
                                long contentLength) {
      Logger.debugObjects(DTAG, "Come into onDownloadStart", url, userAgent,
          mimetype, contentLength);
      try {
        // there's no sd card, we should cancel the task
        if (!(Environment.getExternalStorageState()
            .equals(Environment.MEDIA_MOUNTED))) {
          // Records the code so getDownloadCount reports SDCARD_PROBLEM, then cancels without
          // starting a task.
          downloadCount = SDCARD_PROBLEM;
          cancelDownload(SDCARD_PROBLEM_DESC);
        } else {// there is a sdcard, then just download it
          // Kept for the extension fallback, the APK check and the open intent in DownloadTask.
          mimeType = mimetype;
          downloadTask = new DownloadTask();
          String downloadUrl = url;

          // try get fileExtension before the download names its file
          int index = url.indexOf("?");
          if (index > 0) {
            url = url.substring(0, index);
            Logger.debugObjects(DTAG, "trunk url to:", url);
          }
          index = url.lastIndexOf(".");

          // index < length-1 rules out a URL that ends in a dot.
          if (index > 0 && index < url.length() - 1) {
            String ext = url.substring(index, url.length());
            Logger.debugObjects(DTAG, "trunk url to:", ext);
            if ((!ext.contains("/")) && (!ext.contains("\\"))
                && ext.length() < 5) {
              fileExtension = ext;
            }
          }
          // The task downloads the original URL, query string included.
          downloadTask.execute(new String[]{downloadUrl});
        }
      } catch (Exception e) {
        Logger.debug(DTAG, e);
      }
    }
  }

  /**
   * Messages shown to the user in toasts and notifications.
   */
  public static final String DUPLICATE_DOWNLOAD_ING_DESC = "此应用正在下载";
  public static final String DOWNLOAD_START_DESC = "开始下载 ";
  public static final String DOWNLOAD_ING_DESC = "正在下载: ";
  public static final String DOWNLOAD_CANCEL_DESC = "下载取消";
  public static final String DOWNLOAD_ERROR_DESC = "下载失败，请检查网络与sd卡配置。";
  public static final String SDCARD_PROBLEM_DESC = "下载失败，请检查网络与sd卡配置";
  public static final String DUPLICATE_DOWNLOAD_OVER_DESC = "此应用已经下载";
  public static final String FILE_SAVE_PROBLEM_DESC = "下载失败，请检查网络与sd卡配置;";

  // download result codes
  public static final int DUPLICATE_DOWNLOAD = -1;
  /**
   * DOWNLOAD_COMPLETE is 100 to match the percentage scale, so downloadCount reads 100 at the end;
   * every failure or duplicate code is negative.
   */
  public static final int DOWNLOAD_COMPLETE = 100;
  public static final int SDCARD_PROBLEM = -2;
  public static final int FILE_SAVE_PROBLEM = -4;
  public static final int DOWNLOAD_ERROR = -3;
  public static final int DOWNLOAD_CANCEL = -5;

  public static final String DTAG = "DownloaderTask";

  /**
   * Keyed by md5 of the URL: absent means not started or cancelled, false means in progress, true
   * means completed. It is only touched through the synchronized static accessors below.
   */
  private static Map<String, Boolean> downloadStatusMap = new HashMap();
  /**
   * Shared by all instances so that each new download gets its own notification id, starting at 1.
   */
  private static Integer notificationIdCounter = new Integer(1);
  protected Context mContext;
  /**
   * Stays -1 on the duplicate path; cancel() relies on that to skip the notification and WebView
   * cleanup.
   */
  private int notificationId = -1; // notification id
  private String urlKey = "";// needed by downloadStatusMap
  private DownloadParameter downloadParameter;
  private Notification notification = null;
  private NotificationManager notificationManager = null;
  private PendingIntent pendingIntent = null;
  private String filePath = "";
  /**
   * Holds the progress percentage (0 to 100) while downloading, or a result code from the
   * constants above.
   */
  int downloadCount = -1;

  // variable used to download apk
  private String mimeType = "";
  private String fileExtension = "";
  WebView webView = null;
  private DownloadTask downloadTask = null;
  /**
   * Static, so every instance and getDirectory share one cache directory, and each constructor may
   * overwrite it.
   */
  private static String cacheDirectory = "";

  /**
   * Loaded once by name and then reused by all reflection helpers.
   */
  private static Class<?> notificationBuilderClass = null;
  /**
   * Only set from Android M on; on older versions the Notification object itself is updated
   * instead.
   */
  private Object notificationBuilder = null;

  /**
   * Chooses the cache directory, derives the URL key, then either starts a new download with a
   * notification and WebView or just shows a duplicate message.
   */
  public DownloaderTask(Context context,
                        DownloadParameter downloadParameter) {
    if (CommonUtil.isSdCardAvailable()) {// SDCard is available
        File sdDir = Environment.getExternalStorageDirectory();
        if (sdDir != null) {
          cacheDirectory = sdDir.getAbsolutePath() + "/bdwallcache2";
        }
    }
    mContext = context;
    this.downloadParameter = downloadParameter;

    // SDCard is not available, so use cache dir instead
    if (!CommonUtil.isSdCardAvailable()) {
      cacheDirectory = getCachePath(mContext);
    }

    Logger.debugObjects(DTAG, "the Url is:", this.downloadParameter.getUrl());
    urlKey = CommonUtil
        .md5(this.downloadParameter.getUrl());
    // Null means a new URL; true or false means it has already finished or is still running.
    Boolean isDownloading = getDownloadState(urlKey);

    if (isDownloading == null) {
      Logger.debugObjects(DTAG, " add to download list");
      downloadCount = 0;
      // new download, then add entity to download list
      putDownloadState(urlKey, false);
      // The id is read and the counter raised under one lock, so two constructors cannot take the
      // same id.
      synchronized (DownloaderTask.notificationIdCounter) {
        notificationId = DownloaderTask.notificationIdCounter;
        DownloaderTask.notificationIdCounter++;
      }
      Logger.debugObjects(DTAG, " add to download list,and notifId is:", notificationId);
      notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
      Intent intent = new Intent();
      // Built from an empty Intent, because both setLatestEventInfo and setContentIntent take a
      // content intent.
      pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
      String name = this.downloadParameter.getAppName();
      String txt = DOWNLOAD_ING_DESC + "0%";
      // Below Android M the fields and setLatestEventInfo are set directly; from M on, a
      // Notification.Builder is used through reflection.
      if (isLegacyNotificationApi()) {
        String ticker = downloadParameter.getAppName();
        notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;
        notification.tickerText = ticker;
        notification.setLatestEventInfo(mContext, name, txt, pendingIntent);
      } else {
        // Get the Notification Builder
        notificationBuilder = createBuilderByReflection(mContext);
        // Set the icon of Notification
        setIconByReflection(notificationBuilder, android.R.drawable.stat_sys_download);
        // Set the ticker of Notification
        setTickerByReflection(notificationBuilder, downloadParameter.getAppName());
        // Build Notification with Notification Builder
        notification = buildNotificationByReflection(notificationBuilder, name, txt, pendingIntent);
      }
      notificationManager.notify(notificationId, notification);
      Toast.makeText(mContext, DOWNLOAD_START_DESC, Toast.LENGTH_SHORT).show();

      webView = new SafeWebView(mContext);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setWebViewClient(new DownloadWebViewClient(this));
      webView.loadUrl(this.downloadParameter.getUrl());
      webView.setDownloadListener(new DownloadStartListener());

      // give up the download one minute later if its page has not loaded
      new Handler().postDelayed(new ProgressCheckTask(this), 60 * 1000);
    } else {// request download the same url, so just notice user
      // Duplicates get no notification id and no WebView; isDownloading is unboxed, and true
      // selects the already-downloaded message.
      downloadCount = DUPLICATE_DOWNLOAD;
      Logger.debugObjects(DTAG, " duplicate download");
      if (isDownloading) {
        Toast.makeText(mContext, DUPLICATE_DOWNLOAD_OVER_DESC, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(mContext, DUPLICATE_DOWNLOAD_ING_DESC, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Returns "" on any exception; callers detect that failure by the absence of "/" in the path.
   */
  private static String getCachePath(Context context) {
    String result = "";
    try {
      result = CommonUtil.getStorageDir(context)
          .getAbsolutePath() + "/bdwallcache2";
    } catch (Exception e) {
      Logger.debug(e);
    }
    return result;
  }

  /**
   * Like the other reflection helpers, it logs and swallows any exception, for example when the
   * builder is null.
   */
  private static void setIconByReflection(Object notification, int value) {
    try {
      getNotificationBuilderClass()
              .getDeclaredMethod("setSmallIcon", int.class)
              .invoke(notification, value);
    } catch (Exception e) {
      Logger.debug(e);
    }
  }

  private static void setTickerByReflection(Object notification, CharSequence value) {
    try {
      getNotificationBuilderClass()
              .getDeclaredMethod("setTicker", CharSequence.class)
              .invoke(notification, value);
    } catch (Exception e) {
      Logger.debug(e);
    }
  }

  /**
   * Sets title, text and content intent, then builds; it returns null if any step throws.
   */
  private static Notification buildNotificationByReflection(Object notificationBuilder, String title, String text,
                                                            PendingIntent contentIntent) {
    Notification notification = null;
    try {
      Class<?> buildClass = getNotificationBuilderClass();
      buildClass.getDeclaredMethod("setContentTitle", CharSequence.class).invoke(notificationBuilder, title);
      buildClass.getDeclaredMethod("setContentText", CharSequence.class).invoke(notificationBuilder, text);
      buildClass.getDeclaredMethod("setContentIntent", PendingIntent.class).invoke(notificationBuilder, contentIntent);
      notification = (Notification) buildClass.getDeclaredMethod("build")
              .invoke(notificationBuilder);
    } catch (Exception e) {
      Logger.debug(CommonUtil.class.getSimpleName()
              + "setLatestEventInfoByReflection execute exception", e);
    }
    return notification;
  }

  private static Object createBuilderByReflection(Context context) {
    Object builder = null;
    try {
      builder = getNotificationBuilderClass()
              .getConstructor(Context.class)
              .newInstance(context);
    } catch (Exception e) {
      Logger.debug(e);
    }
    return builder;
  }

  /**
   * Static package-level access to cancelDownload for code that holds a task but is outside the
   * instance.
   */
  static void showErrorMessage(DownloaderTask task, String message) {
    task.cancelDownload(message);
  }

  /**
   * cancel the task and also notify the user
   */
  private void cancelDownload(String message) {
    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    // CancelNotification the notification
    if (notificationManager != null) {
      notificationManager.cancel(notificationId);
    }
    // delete from download state map
    removeDownloadState(urlKey);
    if (webView != null) {
      webView.destroy();
    }
  }

  /**
   * add ,remove and get state for downloadStatusMap
   */
  private synchronized static void putDownloadState(String key,
                                                    Boolean ifDownload) {
    downloadStatusMap.put(key, ifDownload);
  }

  /**
   * get the download available space size in the sdcard
   *
   * @return the number of bytes
   */
  private long getAvailableSpace() {
    StatFs statFs = new StatFs(
        CommonUtil.getStorageDir(mContext).getPath());
    long availableBlocks = statFs.getAvailableBlocks();
    return statFs.getBlockSize() * availableBlocks;
  }

  private synchronized static Boolean getDownloadState(String key) {
    return downloadStatusMap.get(key);
  }

  /**
   * Returns the extension without its dot, or "" when MimeTypeMap has no mapping.
   */
  public static String changeMimeToExt(String mimeTypeString) {
    // '.jpg,.mp4,.gif,.png'
    String format = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeTypeString);
    if (format == null) {
      format = "";
    }
    return format;
  }

  private synchronized static void removeDownloadState(String key) {
    downloadStatusMap.remove(key);
  }

  /**
   * Parses the SDK version string; true means below M (API 23), and a parse failure also leaves
   * true.
   */
  private static boolean isLegacyNotificationApi() {
    boolean result = true;
    try {
      int sdk = Integer.parseInt(Build.VERSION.SDK);
      if(sdk >= Build.VERSION_CODES.M){
        result = false;
      }else{
        result = true;
      }
    } catch (Exception e) {
      Logger.debug(e);
    }
    return result;
  }

  /**
   * Returns null if the class cannot be loaded, which makes each reflection caller fail and log.
   */
  private static Class<?> getNotificationBuilderClass() {
    Class<?> result = null;
    try {
      if (notificationBuilderClass == null) {
        notificationBuilderClass = Class.forName("android.app.Notification$Builder");
      }
      result = notificationBuilderClass;
    } catch (Exception e) {
      Logger.debug(e);
    }
    return result;
  }

  /**
   * remove the old cache files when over 200M or when less than 10M are free
   */
  private void evictOldCacheFiles(String path) {
    File dir = new File(path);
    File[] files = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        if (filename.endsWith(".gif") || filename.endsWith(".jpg")
            || filename.endsWith(".mp4") || filename.endsWith(".png")
            || filename.endsWith(".apk")) {
          return true;
        }
        return false;
      }
    });
    List<File> result = new ArrayList<File>();
    if (files != null) {
      for (File f : files) {
        Logger.debugObjects("validateRes-->fileName:", f.getName());
        result.add(f);
      }

      // sort files oldest first, make sure the old file will be deleted first.
      Collections.sort(result, new FileModifiedComparator(this));
      // The list has the same length as the array, so toArray writes the sorted order back into
      // files for the loops below.
      result.toArray(files);

      // Limits are 200 MB for the candidate files in total and 10 MB minimum free space.
      long max = 200 * 1024 * 1024;
      long size = 0;
      for (File f : files) {
        Logger.debugObjects(DTAG, f.lastModified(), f.length(), f.toString());
        size += f.length();
      }
      Logger.debugObjects("VideoPool.validateRes delete[", size, "/", (max),
          "avail", getAvailableSpace());
      boolean sizeNotEnough = getAvailableSpace() < 10 * 1024 * 1024;
      // Deletes until the total is at most 200 MB and, if low space triggered it, at least 10 MB
      // are free. Example: 230 MB of files with 50 MB free stops once 30 MB have gone; size
      // shrinks only for files that were really deleted.
      if (size > max || sizeNotEnough) {
        for (File f : files) {
          Logger.debugObjects("VideoPool.validateRes delete", f.length(),
              f.toString());
          long length = f.length();
          f.delete();
          if (!f.exists()) {
            size -= length;
          }
          if (size <= max && (!sizeNotEnough||getAvailableSpace() >= 10 * 1024 * 1024)) {
            // hit the bound.
            break;
          }
        }
        Logger.debugObjects("VideoPool.validateRes delete]", size, "/", (max),
            "avail", getAvailableSpace());
      }
    }
  }

  /**
   * get the data directory of the saved file
   *
   * @return if there is a sd card,return the data directory in sdcard,if not,just
   * return the directory in data cache
   */
  public static String getDirectory(Context cxt) {
    if (CommonUtil.isSdCardAvailable()) {// SDCard is available
      if (!cacheDirectory.contains("/")) {// get cache failed!
        File sdDir = Environment.getExternalStorageDirectory();
        if (sdDir != null) {
          cacheDirectory = sdDir.getAbsolutePath() + "/bdwallcache2";
        }
      }
    } else {// SDCard is not available, so use cache dir instead
      cacheDirectory = getCachePath(cxt);
    }
    return cacheDirectory;
  }

  /**
   * cancel downloadTask
   */
  public void cancel() {
    downloadCount = DOWNLOAD_CANCEL;
    if (downloadTask != null) {
      downloadTask.cancel(true);
    }
    // cancel the notification
    if (notificationId > 0) {
      webView.stopLoading();
      cancelDownload(DOWNLOAD_CANCEL_DESC);
    }
  }

  /**
   * Returns the progress from 0 to 100 while running, or a result code once finished, failed or
   * cancelled.
   */
  public int getDownloadCount() {
    return downloadCount;
  }
}
