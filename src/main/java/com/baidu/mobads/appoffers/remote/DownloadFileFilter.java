/*
 * Accepts any file name containing neither of two fixed strings; the first is AppPointRecorder's
 * database file name, so that copy is excluded.
 */
package com.baidu.mobads.appoffers.remote;

import java.io.File;
import java.io.FilenameFilter;

class DownloadFileFilter implements FilenameFilter {
	final DownloaderTask task;

	DownloadFileFilter(DownloaderTask task) {
		this.task = task;
	}

	@Override
	public boolean accept(File dir, String filename) {
		return (!filename
				.contains("DF323B150B65FC85264CECF4D28DE44"))
				&& (!filename
						.contains("BAA8AEE213E7FF7E9B61E72C94F68157"));
	}
}
