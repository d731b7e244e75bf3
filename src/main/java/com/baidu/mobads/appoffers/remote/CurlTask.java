package com.baidu.mobads.appoffers.remote;

import android.content.Context;

import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;

class CurlTask implements Runnable {

	final InstallReceiver receiver;
	final Context context;
	final RegistedPack pack;

	CurlTask(InstallReceiver paramInstallReceiver, Context paramContext,
			RegistedPack paramString) {
		this.receiver = paramInstallReceiver;
		this.context = paramContext; 
		this.pack = paramString ;
	}

	@Override
	public void run() {
		try { 
			CommonUtil.openUrl(this.context, this.pack.getCurl() ); 
		} catch (Exception localException) {
			Logger.debug(localException);
		}
	}
}
