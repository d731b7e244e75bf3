package com.baidu.mobads.appoffers.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;

class NativeAjaxThread extends Thread{
	final JsInterface jsInterface;
	final String url;
	final int timeout;
	final String successEvent;
	final String timeoutEvent;
	final String errorEvent;

	NativeAjaxThread(JsInterface paramJsInterface, String paramString1,
			int paramInt, String paramString2, String paramString3,
			String paramString4) {
		this.jsInterface = paramJsInterface;
		this.url = paramString1;
		this.timeout = paramInt;
		this.successEvent = paramString2;
		this.timeoutEvent = paramString3;
		this.errorEvent = paramString4;
	}

	@Override
	public void run() {
		StringBuilder localStringBuilder = new StringBuilder();
		BufferedReader localBufferedReader = null;
		try {
			HttpURLConnection localHttpURLConnection = CommonUtil
					.openConnection(this.jsInterface.getContext(), this.url,
							this.timeout / 2, this.timeout / 2);
			localHttpURLConnection.connect();
			localBufferedReader = new BufferedReader(new InputStreamReader(
					localHttpURLConnection.getInputStream()));
			String str;
			while ((str = localBufferedReader.readLine()) != null) 
				localStringBuilder.append(str);
			Object[] localObject1 = new Object[2];
			localObject1[0] = "nativeAjax";
			localObject1[1] = String.format(
					"Header: %d/%d %d %s \t%s",
					new Object[] { Integer.valueOf(localStringBuilder.length()),
							Integer.valueOf(localHttpURLConnection
									.getContentLength()), 
								Integer.valueOf(localHttpURLConnection.getResponseCode()),
						localHttpURLConnection.getResponseMessage(), localStringBuilder});
			Logger.debug(localObject1);
			if(  localHttpURLConnection.getContentLength() <0) {
				throw new Exception("ContentLength:" + localHttpURLConnection.getContentLength() ); 
			} 
			this.jsInterface.fireEvent(this.successEvent, localStringBuilder
					.toString());
		} catch (SocketTimeoutException localSocketTimeoutException) {
			this.jsInterface.fireEvent(this.timeoutEvent,
					localSocketTimeoutException.getClass().getName());
			Logger.debug(localSocketTimeoutException);
		} catch (Exception localException) {
			this.jsInterface.fireEvent(this.errorEvent, localException
					.getMessage());
			Logger.debug(localException);
		} finally {
			if (localBufferedReader != null) {
				try {
					localBufferedReader.close();
				} catch (IOException localIOException2) {
					 Logger.debug(localIOException2);
				}
			}
		}
	}
}
