/*
 * Install callback for one native download: when the package is installed, it notifies the
 * download listener stored in that download's info.
 */
package com.baidu.mobads.appoffers.remote.data;

import com.baidu.mobads.appoffers.remote.RegistedPack;

class DownloadInstallListener implements RegistedPack.AppInstallListener {
	final NativeDownloadManager manager;
	final NativeDownloadManager.DownloadInfo info;

	DownloadInstallListener(NativeDownloadManager manager, NativeDownloadManager.DownloadInfo info) {
		this.manager = manager;
		this.info = info;
	}

	public void onInstalled() {
		this.info.mDownloadListener.onInstalled();
	}
}
