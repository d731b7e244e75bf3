package com.baidu.mobads.appoffers.remote.data;

import com.baidu.mobads.appoffers.remote.RegistedPack;

class NativeDownloadManager$2$1 implements RegistedPack.AppInstallListener {
	final NativeDownloadManager$2 outer;

	NativeDownloadManager$2$1(NativeDownloadManager$2 outer) {
		this.outer = outer;
	}

	public void onInstalled() {
		this.outer.info.mDownloadListener.onInstalled();
	}
}
