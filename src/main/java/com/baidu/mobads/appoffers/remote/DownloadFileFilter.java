package com.baidu.mobads.appoffers.remote;

import java.io.File;
import java.io.FilenameFilter;

class DownloadFileFilter implements FilenameFilter {
	final DownloaderTask task;

	DownloadFileFilter(DownloaderTask paramDownloaderTask) {
		this.task = paramDownloaderTask;
	}

	@Override
	public boolean accept(File paramFile, String paramString) {
		return (!paramString
				.contains("DF323B150B65FC85264CECF4D28DE44"))
				&& (!paramString
						.contains("BAA8AEE213E7FF7E9B61E72C94F68157"));
	}
}
