package com.baidu.mobads.appoffers.remote;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobads.appoffers.remote.util.Logger;

class DownloadWebViewClient extends WebViewClient
{
  final DownloaderTask task;

  DownloadWebViewClient(DownloaderTask paramDownloaderTask)
  {
    this.task = paramDownloaderTask;
  }

  @Override
  public void onPageFinished(WebView paramWebView, String paramString)
  {
    Object[] arrayOfObject = new Object[2];
    arrayOfObject[0] = "DownloaderTask";
    arrayOfObject[1] = "onPageFinished";
    Logger.debug(arrayOfObject);
    super.onPageFinished(paramWebView, paramString);
  }

  @Override
  public void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
  {
    Object[] arrayOfObject = new Object[2];
    arrayOfObject[0] = "DownloaderTask";
    arrayOfObject[1] = "onPageStarted";
    Logger.debug(arrayOfObject);
    super.onPageStarted(paramWebView, paramString, paramBitmap);
  }

  @Override
  public void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2)
  {
    Object[] arrayOfObject = new Object[2];
    arrayOfObject[0] = "DownloaderTask";
    arrayOfObject[1] = "onReceivedError";
    Logger.debug(arrayOfObject);
    this.task.downloadCount = -3;
    DownloaderTask.showErrorMessage(this.task, "下载失败，请检查网络与sd卡配置。");
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)
  {
	 Object[]  arrayOfObject = new Object[2];
	 arrayOfObject[0] = "DownloaderTask";
	 arrayOfObject[1] = "shouldOverrideUrlLoading";
	 Logger.debug(arrayOfObject) ;
     paramWebView.loadUrl(paramString);
    return true;
  }
}
