/*
 * Runnable that creates a DownloaderTask for the given URL, app name, package and points, then
 * tells the page through callbackEvent with "true" or "false". A negative download count from the
 * new task means a duplicate download, so "false" is sent and nothing is recorded. Otherwise the
 * task is kept in JsInterface.downloaderTasks under the MD5 of its URL, and the package is added
 * to installedPacks.
 */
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

  StartDownloadTask(JsInterface jsInterface, String url, String appName, String packageName, int points, String callbackEvent)
  {
    this.jsInterface = jsInterface;
    this.url = url;
    this.appName = appName;
    this.packageName = packageName;
    this.points = points;
    this.callbackEvent = callbackEvent;
  }

  @Override
  public void run()
  {
    DownloaderTask downloaderTask= new DownloaderTask(this.jsInterface.context, new DownloaderTask.DownloadParameter().setUrl(this.url).setAppName(this.appName).setPackageName(this.packageName).setPoints(this.points));
    if (downloaderTask.getDownloadCount() < 0)
    {
      Logger.debugObjects("JsInterface", "duplicate download");
      this.jsInterface.fireEvent(this.callbackEvent, "false");
      return ;
    } 
    // Keying by the MD5 of the URL means a later task for the same URL replaces the earlier one in
    // the map.
    String md5Code = CommonUtil.md5(this.url);
    JsInterface.downloaderTasks.put(md5Code, downloaderTask);
    this.jsInterface.fireEvent(this.callbackEvent, "true");
    JsInterface.installedPacks.put(this.packageName, "");
  }

}
