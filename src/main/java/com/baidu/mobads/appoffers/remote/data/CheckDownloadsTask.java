/*
 * Timer task that cancels and clears the manager's timer once no downloads are tracked, then still
 * runs one checkDownloads pass so the last results are delivered.
 */
package com.baidu.mobads.appoffers.remote.data;

import java.util.TimerTask;

class CheckDownloadsTask extends TimerTask {
	final NativeDownloadManager manager;

	CheckDownloadsTask(NativeDownloadManager manager) {
		this.manager = manager;
	}

	/**
	 * 主要用于检测 异步下载 时候的分发下载结果的展现
	 */
	public void run() {
		if (this.manager.downloadInfos.size() <= 0) {
			this.manager.timer.cancel();
			this.manager.timer = null;
		}

		this.manager.checkDownloads();
	}
}
