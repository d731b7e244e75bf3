package com.baidu.mobads.appoffers.remote;

import com.baidu.mobads.appoffers.remote.util.Logger;

class ProgressCheckTask  implements Runnable
{
  final DownloaderTask task;

  ProgressCheckTask(DownloaderTask paramDownloaderTask)
  {
    this.task = paramDownloaderTask;
  }

  @Override
  public void run()
  {
    try
    {
      int i = this.task.webView.getProgress();
      Logger.error("DownloaderTask", "web view load progress = " + i);
      if (i < 100)
      {
        this.task.downloadCount = -3;
        DownloaderTask.showErrorMessage(this.task, "下载失败，请检查网络与sd卡配置。");
        this.task.webView.stopLoading();
      }
    }
    catch (Exception localException)
    {
       Logger.debug("DownloaderTask", localException);
    }
  }
}
