/*
 * WebView client for a DownloaderTask that logs page start and finish and keeps every link inside
 * the same view. On a load error it sets the task's download count to DOWNLOAD_ERROR and shows the
 * download error description through the task.
 */
package com.baidu.mobads.appoffers.remote;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobads.appoffers.remote.util.Logger;

class DownloadWebViewClient extends WebViewClient
{
  final DownloaderTask task;

  DownloadWebViewClient(DownloaderTask task)
  {
    this.task = task;
  }

  @Override
  public void onPageFinished(WebView view, String url)
  {
    Logger.debugObjects("DownloaderTask", "onPageFinished");
    super.onPageFinished(view, url);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    Logger.debugObjects("DownloaderTask", "onPageStarted");
    super.onPageStarted(view, url, favicon);
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    Logger.debugObjects("DownloaderTask", "onReceivedError");
    this.task.downloadCount = DownloaderTask.DOWNLOAD_ERROR;
    DownloaderTask.showErrorMessage(this.task, DownloaderTask.DOWNLOAD_ERROR_DESC);
  }

  /**
   * Loading the URL here and returning true keeps navigation inside this WebView instead of
   * handing it to another app.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    Logger.debugObjects("DownloaderTask", "shouldOverrideUrlLoading");
    view.loadUrl(url);
    return true;
  }
}
