/*
 * Runs app-offer requests through one shared manager. startDownload either opens an already
 * installed app to award points, hands an already downloaded file to the installer, or posts a
 * download task to the main thread. Each accepted request is kept as a DownloadInfo in
 * downloadInfos, and at most 20 are kept. startTimer schedules CheckDownloadsTask every second.
 * checkDownloads reports progress from the DownloaderTask stored under the MD5 of the URL, and
 * drops entries that finish or run past 20 minutes.
 */
package com.baidu.mobads.appoffers.remote.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mobads.appoffers.remote.DeviceManager;
import com.baidu.mobads.appoffers.remote.DownloaderTask;
import com.baidu.mobads.appoffers.remote.InstallReceiver;
import com.baidu.mobads.appoffers.remote.JsInterface;
import com.baidu.mobads.appoffers.remote.OffersUtil;
import com.baidu.mobads.appoffers.remote.RegistedPack;
import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class NativeDownloadManager {
	
	/**
	 * Keyed by CommonUtil.md5 of the download URL, which is how checkDownloads looks a task up.
	 */
	Map<String, DownloaderTask> downloadTasks = new HashMap<String, DownloaderTask>();
	/**
	 * Pending requests; MAX_THRESHOLD_OF_DOWNLOAD caps the size of this list.
	 */
	List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();
	Context context;
	private final static int MAX_THRESHOLD_OF_DOWNLOAD = 20;
	
	private NativeDownloadManager(Context context) {
		// Keeps the application context, so the long-lived singleton does not hold on to an
		// Activity passed in.
		this.context = context.getApplicationContext();
	}

	// 存放 DownloadInfo 缓存列表的计时器
	Timer timer;
	
	/**
	 * 启动计时器用于检测分发回调的实现
	 */
	final void startTimer() {
		if (timer == null) {
			timer = new Timer();
			CheckDownloadsTask task = new CheckDownloadsTask(this);
			// With a delay of 0 and a period of 1000 ms, the first check runs at once and then
			// once a second. The null check makes repeated calls schedule only one task.
			timer.schedule(task, 0L, 1000L);
		}
	}
	/**
	 * 判定下载的状态，如果超时，则清除该条数据
	 */
	final void checkDownloads() {
		// Walks from the end, so remove(i) only shifts entries already visited and none are
		// skipped.
		for (int i = downloadInfos.size() - 1; i >= 0; i--) {
			try {
				DownloadInfo info = downloadInfos.get(i);
				// A timed-out entry gets onFailed and is dropped without looking at its task.
				if(info.isTimeout()) {
					info.mDownloadListener.onFailed("download timeout");
					downloadInfos.remove(i);
				} else {
					DownloaderTask task = this.downloadTasks.get(CommonUtil.md5(info.mDownloadUrl));
					if (task != null && info.mDownloadListener != null) { 
						int downloadCount = task.getDownloadCount();
						// At 100 or more the final value is reported once and the entry is
						// removed, so it gets no further callbacks; for example, 100 gives
						// onProgress(100) and then removal.
						if(downloadCount >= 100){
							info.mDownloadListener.onProgress(downloadCount);
							downloadInfos.remove(i);
						} else {
							// Negative counts are clamped, so listeners only see values from 0 up;
							// for example, -1 is reported as 0.
							if(downloadCount < 0) {
								downloadCount = 0;
							}
							info.mDownloadListener.onProgress(downloadCount);
						}
					}
				}
			} catch (Exception localException) {
				// An exception on one entry is logged, and the loop goes on with the next index.
				Logger.debug(localException);
			}
		}
	}

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance.
	 */
	private static volatile NativeDownloadManager sInstance;
	
	public static NativeDownloadManager getInstance(Context context) {
	  if (sInstance == null) {
	    synchronized (NativeDownloadManager.class) {
	      if (sInstance == null) {
	        // Only the first caller's context is used; contexts passed in later calls are ignored.
	        sInstance = new NativeDownloadManager(context);
	      }
	    }
	  }
	  return sInstance;
	}
	/**
	 * 启动下载存储的实际的资源
	 */
	public void startDownload(DownloadInfo info) {
		// DownloadInfo does not override equals, so this only catches the same object passed
		// again, not another object with the same URL.
		if (this.downloadInfos.indexOf(info) != -1) {
			Logger.warn("当前应用正在下载中");
			return;
		}
		// With 19 entries listed a request is accepted; with 20 it fails through its own listener.
		if (this.downloadInfos.size() < MAX_THRESHOLD_OF_DOWNLOAD) {
			 // 设置下载当前的时间
			info.initIimestampOfDownloadBegin();
			// add download infos for repeat
			this.downloadInfos.add(info);
			// check if app has been in device
			if (DeviceManager.checkApkInstalled(context, info.mAppPackage)) {
				try {
					OffersUtil.openAppAndGivePoints(context, info.mAppPackage,
							info.mPoint);
				} catch (Exception e) {
					Logger.debug(e);
				}
				// The app was opened to give points, so the entry is not kept for progress checks.
				downloadInfos.remove(info);
			} else {
				//判定该资源在下载目录中是否存在
				String filePath = JsInterface.externalFilePath(context,
						info.mDownloadUrl);
				if (filePath != null) {
					try {
						OffersUtil.installApp(context, filePath);
						// Hands the package, URLs and points to InstallReceiver, along with a
						// DownloadInstallListener tied to this info.
						RegistedPack resPack = new RegistedPack();
						resPack.setCurl(info.mCurl);
						resPack.setPackageName(info.mAppPackage);
						resPack.setUrl(info.mDownloadUrl);
						resPack.setPoint(info.mPoint);
						resPack.setAppInstallListener(new DownloadInstallListener(this, info));
						InstallReceiver.getInstance(context).addPackMap(resPack);
					} catch (Exception exception) {
						Logger.debug(exception);
					}
					// The entry is removed whether or not installing threw.
					downloadInfos.remove(info);
				} else {
					// The download starts on the main thread. The entry stays in the list, so
					// checkDownloads can report its progress and time it out.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new StartNativeDownloadTask(this, info));
				}
			}
		} else {
			info.mDownloadListener.onFailed(String.format("最多允许同时下载%d个app", MAX_THRESHOLD_OF_DOWNLOAD));
		}
	}
	
	public static interface AppDownloadListener {
		void onProgress(int progress);
		void onInstalled();
		void onFailed(String reason);
	}
	
	static class DownloadInfo {
		public String mDownloadUrl;
		public String mCurl;
		public String mAppName;
		public String mAppPackage;
		public long mAppsize;
		public int mPoint;
		public String mDesc;
		public String mTitle;
		public AppDownloadListener mDownloadListener;
		public long mTimestampOfDownloadBegin = 0L;
		
		/**
		 * Must run before the entry is listed, because with the default of 0 isTimeout is true at
		 * once.
		 */
		protected void initIimestampOfDownloadBegin() {
			mTimestampOfDownloadBegin = System.currentTimeMillis();
		}
		
		/**
		 * 判定下载是否已超过20分钟
		 */
		protected boolean isTimeout() {
			// 20 minutes is 1,200,000 ms, measured from initIimestampOfDownloadBegin.
			long timeout = 20 * 60 * 1000L;
			if (System.currentTimeMillis() - mTimestampOfDownloadBegin > timeout) {
				return true;
			}
			return false;
		}
	}
}
