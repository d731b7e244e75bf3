/*
 * Runnable that reads the balance by sending a change of 0 through PointsService.updatePoints.
 */
package com.baidu.mobads.appoffers.remote;

import android.content.Context;

class GetPointsTask implements Runnable {
	final Context context;

	GetPointsTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		PointsService.getInstance().updatePoints(context, 0);
	}
}
