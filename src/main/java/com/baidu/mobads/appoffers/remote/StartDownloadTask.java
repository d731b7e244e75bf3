package com.baidu.mobads.appoffers.remote;

import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;

class StartDownloadTask implements Runnable
{
  final JsInterface jsInterface;
  final String url;
  final String appName;
  final String packageName;
  final int points;
  final String callbackEvent;

  StartDownloadTask(JsInterface paramJsInterface, String paramString1, String paramString2, String paramString3, int paramInt, String paramString4)
  {
    this.jsInterface = paramJsInterface;
    this.url = paramString1;
    this.appName = paramString2;
    this.packageName = paramString3;
    this.points = paramInt;
    this.callbackEvent = paramString4;
  }

  @Override
  public void run()
  {
    DownloaderTask downloaderTask= new DownloaderTask(this.jsInterface.context, new DownloaderTask.DownloadParameter().setUrl(this.url).setAppName(this.appName).setPackageName(this.packageName).setPoints(this.points));
    if (downloaderTask.getDownloadCount() < 0)
    {
      Object[] arrayOfObject2 = new Object[2];
      arrayOfObject2[0] = "JsInterface";
      arrayOfObject2[1] = "duplicate download";
      Logger.debug(arrayOfObject2);
      this.jsInterface.fireEvent(this.callbackEvent, "false");
      return ;
    } 
    String md5Code = CommonUtil.md5(this.url);
    JsInterface.downloaderTasks.put(md5Code, downloaderTask);
    this.jsInterface.fireEvent(this.callbackEvent, "true");
    JsInterface.installedPacks.put(this.packageName, "");
  }

}
