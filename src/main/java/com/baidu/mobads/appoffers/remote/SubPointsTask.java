/*
 * Runnable that negates its count before calling PointsService.updatePoints, so subtracting 12
 * sends a change of -12.
 */
package com.baidu.mobads.appoffers.remote;

import android.content.Context;

class SubPointsTask implements Runnable {
	final Context context;
	final int points;

	SubPointsTask(Context context, int points) {
		this.context = context;
		this.points = points;
	}

	@Override
	public void run() {
		PointsService.getInstance().updatePoints(context, -points);
	}
}
