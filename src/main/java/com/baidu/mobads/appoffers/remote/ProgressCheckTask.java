/*
 * Runnable that checks how far the DownloaderTask's web view has loaded and treats anything short
 * of complete as a failure, marking the task DOWNLOAD_ERROR, showing the error and stopping the
 * load.
 */
package com.baidu.mobads.appoffers.remote;

import com.baidu.mobads.appoffers.remote.util.Logger;

class ProgressCheckTask  implements Runnable
{
  final DownloaderTask task;

  ProgressCheckTask(DownloaderTask task)
  {
    this.task = task;
  }

  @Override
  public void run()
  {
    try
    {
      int progress = this.task.webView.getProgress();
      Logger.errorObjects("DownloaderTask", "web view load progress = " + progress);
      // Example: progress 80 triggers the error path, while 100 leaves the task untouched.
      if (progress < 100)
      {
        this.task.downloadCount = DownloaderTask.DOWNLOAD_ERROR;
        DownloaderTask.showErrorMessage(this.task, DownloaderTask.DOWNLOAD_ERROR_DESC);
        this.task.webView.stopLoading();
      }
    }
    catch (Exception e)
    {
       Logger.debug("DownloaderTask", e);
    }
  }
}
