/*
 * Runnable that turns a DownloadInfo into a DownloaderTask, with an install listener that reports
 * back through the info's download listener.
 */
package com.baidu.mobads.appoffers.remote.data;

import com.baidu.mobads.appoffers.remote.DownloaderTask;
import com.baidu.mobads.appoffers.remote.util.CommonUtil;

class StartNativeDownloadTask implements Runnable {
	final NativeDownloadManager manager;
	final NativeDownloadManager.DownloadInfo info;

	StartNativeDownloadTask(NativeDownloadManager manager, NativeDownloadManager.DownloadInfo info) {
		this.manager = manager;
		this.info = info;
	}

	public void run() {
		DownloaderTask task = new DownloaderTask(this.manager.context,
				(new DownloaderTask.DownloadParameter()).setUrl(this.info.mDownloadUrl)
						.setAppName(this.info.mAppName).setPackageName(this.info.mAppPackage)
						.setPoints(this.info.mPoint).setCurl(this.info.mCurl)
						.setAppInstallListener(new DownloadInstallListener(this.manager, this.info)));
		// A negative download count from the new task counts as a failed start, so the info is
		// removed from the manager's list. Otherwise the task is stored and the manager's timer is
		// started.
		if (task.getDownloadCount() < 0) {
			this.manager.downloadInfos.remove(this.info);
		} else {
			// The key is the hex MD5 of the download URL, which other code can recompute from the
			// URL to find this task.
			String md5 = CommonUtil.md5(this.info.mDownloadUrl);
			this.manager.downloadTasks.put(md5, task);
			this.manager.startTimer();
		}

	}
}
