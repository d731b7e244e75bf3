/*
 * Runnable that sends one request, through CommonUtil.sendRequest with the stored context, to the
 * curl value of a registered package. Any exception is logged and dropped, so run never throws.
 */
package com.baidu.mobads.appoffers.remote;

import android.content.Context;

import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;

class CurlTask implements Runnable {

	final InstallReceiver receiver;
	final Context context;
	final RegistedPack pack;

	CurlTask(InstallReceiver receiver, Context context,
			RegistedPack pack) {
		this.receiver = receiver;
		this.context = context;
		this.pack = pack;
	}

	@Override
	public void run() {
		try { 
			CommonUtil.sendRequest(this.context, this.pack.getCurl());
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
}
