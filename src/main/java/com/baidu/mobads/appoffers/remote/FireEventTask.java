/*
 * Runnable that fires an event in the page by loading a javascript: URL that calls
 * baidu.mobads.U.natFireEvent with the event name and data; any exception is logged.
 */
package com.baidu.mobads.appoffers.remote;

import com.baidu.mobads.appoffers.remote.util.Logger;

class FireEventTask  implements  Runnable
{
  final JsInterface jsInterface;
  final String eventName;
  final String eventData;

  FireEventTask(JsInterface jsInterface, String eventName, String eventData)
  {
    this.jsInterface = jsInterface;
    this.eventName = eventName;
    this.eventData = eventData;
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
      // The event name is inserted unescaped, and null data is formatted as the text null inside
      // the quotes.
      this.jsInterface.webView.loadUrl(String.format(format, this.eventName, data));
    }
    catch (Exception e)
    {
       Logger.debug(e);
    }
  }

}
