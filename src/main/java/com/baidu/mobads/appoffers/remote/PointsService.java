/*
 * Process-wide points state: a lazily created singleton that holds the user name and the listener
 * for point results, plus a currency name kept in shared preferences. The add, subtract and read
 * tasks all call updatePoints. It builds a points-update URL for the current user, sends an HTTP
 * GET through a new PointConnection, and routes the reply or the failure to the listener that was
 * set when the call began.
 */
package com.baidu.mobads.appoffers.remote;

import android.content.Context;

/**
 * the user's points, kept by the points server
 */
public class PointsService {
	private static final String CURRENCY_NAME = "currencyName";

	private static PointsService instance;

	private String userName;
	private PointResponseHandler.ResponseHandlerListener listener;

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized PointsService getInstance() {
		if (instance == null) {
			instance = new PointsService();
		}
		return instance;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userName;
	}

	public void setPointsUpdateListener(PointResponseHandler.ResponseHandlerListener listener) {
		this.listener = listener;
	}

	public void openPointMode(Context context, String currencyName) {
		// Stored through PointsUtil's preferences editor, so the name outlives the process.
		// getCurrencyName returns an empty string until this has been called.
		PointsUtil.getInstance().getSPEditor(context).putString(CURRENCY_NAME, currencyName).commit();
	}

	public String getCurrencyName(Context context) {
		return PointsUtil.getInstance().getSP(context).getString(CURRENCY_NAME, "");
	}

	/**
	 * sends the point change (+n, -n, or 0 to read) and hands the reply to the listener
	 */
	void updatePoints(Context context, int change) {
		final PointConnection connection = new PointConnection(context);
		// The listener is captured at call time, so a later setPointsUpdateListener does not
		// redirect a reply that is still in flight.
		final PointResponseHandler.ResponseHandlerListener target = listener;
		String url = connection.createPointUpdateURL(
				new PointUpdateURLParams(PointConnection.TYPE_POINT, change, userName));
		connection.httpGet(url, new PointConnection.ResultCallback() {
			public void onResult(String result) {
				// The reply is handled by constructing a PointResponseHandler from the body, this
				// connection's nonce and the captured listener.
				new PointResponseHandler(result, connection.nonce, target);
			}

			public void onResult(String result, String message) {
				// If no listener was set when the call began, the failure is dropped.
				if (target != null) {
					target.getPointFailed(message);
				}
			}
		});
	}
}
