/*
 * Web view client for the wall. It blocks navigation to any URL that does not start with http, and
 * it loads the built-in network error page when the wall's own URL fails.
 */
package com.baidu.mobads.appoffers.remote;

import android.webkit.WebView;

import com.baidu.mobads.appoffers.remote.util.Logger;
import com.baidu.mobads.appoffers.remote.util.MyWebViewClient;

/**
 * follows only http links, and shows the network error page when the wall fails to load
 */
class UrlWebViewClient extends MyWebViewClient {
	final OffersView offersView;
	final String url;

	UrlWebViewClient(OffersView offersView, String url) {
		this.offersView = offersView;
		this.url = url;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true marks the load as handled, so other schemes are dropped here. https also
		// starts with http, so it passes.
		if (!url.startsWith("http")) {
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Logger.debugObjects(OffersView.TAG, "onReceivedError", errorCode, description, failingUrl);
		// Only a failure of the wall URL itself is replaced; errors on other URLs are only logged.
		// The error page is loaded with the wall URL as its base.
		if (url.equals(failingUrl)) {
			view.loadDataWithBaseURL(url, OffersUtil.getNetworkErrorPage(), "text/html", "UTF-8", null);
		}
	}
}
