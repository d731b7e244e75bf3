/*
 * Runnable that passes its count unchanged as the change to PointsService.updatePoints, so a count
 * of 30 adds 30.
 */
package com.baidu.mobads.appoffers.remote;

import android.content.Context;

class AddPointsTask implements Runnable {
	final Context context;
	final int points;

	AddPointsTask(Context context, int points) {
		this.context = context;
		this.points = points;
	}

	@Override
	public void run() {
		PointsService.getInstance().updatePoints(context, points);
	}
}
