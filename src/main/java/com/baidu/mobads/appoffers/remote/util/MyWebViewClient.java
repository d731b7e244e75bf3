package com.baidu.mobads.appoffers.remote.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient{
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.debugObjects("MyWebView shouldOverrideUrlLoading", url);
		view.loadUrl(url);
		return true;
	}
}
