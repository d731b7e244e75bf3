/*
 * Chrome client that keeps the overlay visible while progress is below 100 and hides it at 100;
 * for example, 40 shows the overlay and 100 removes it.
 */
package com.baidu.mobads.appoffers.remote;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * shows the loading overlay while the page loads
 */
class ProgressChromeClient extends WebChromeClient {
	final OffersView offersView;
	final View overlay;

	ProgressChromeClient(OffersView offersView, View overlay) {
		this.offersView = offersView;
		this.overlay = overlay;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		overlay.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
		super.onProgressChanged(view, newProgress);
	}
}
