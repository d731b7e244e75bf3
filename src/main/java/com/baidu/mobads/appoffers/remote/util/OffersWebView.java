/*
 * Web view for the wall: the SafeWebView base, with JavaScript and DOM storage enabled so the
 * offer page can run its scripts.
 */
package com.baidu.mobads.appoffers.remote.util;

import android.content.Context;

public class OffersWebView extends SafeWebView {
	public OffersWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
	}
}
