package com.baidu.mobads.appoffers.remote;

import com.baidu.mobads.appoffers.remote.util.Logger;

class FireEventTask  implements  Runnable
{
  final JsInterface jsInterface;
  final String eventName;
  final String eventData;

  FireEventTask(JsInterface paramJsInterface, String paramString1, String paramString2)
  {
    this.jsInterface = paramJsInterface;
    this.eventName = paramString1;
    this.eventData = paramString2;
  }

  @Override
  public void run()
  {
    try
    {
      String format = "javascript:(function(){baidu.mobads.U.natFireEvent('%s', '%s')})()" ;
      // escape the data so it stays inside the JavaScript string literal
      String data = this.eventData == null ? null : this.eventData.replace("\\", "\\\\").replace("'", "\\'")
          .replace("\r", "\\r").replace("\n", "\\n");
      this.jsInterface.webView.loadUrl(String.format(format, this.eventName, data));
    }
    catch (Exception localException)
    {
       Logger.debug(localException);
    }
  }

}
