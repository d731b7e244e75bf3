package com.baidu.mobads.appoffers.remote.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient{
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.debugObjects("MyWebView shouldOverrideUrlLoading", url);
		// the page's bridge stays with the page's own host: links elsewhere open in the browser
		Uri link = Uri.parse(url);
		if (!TextUtils.equals(link.getHost(), Uri.parse(String.valueOf(view.getUrl())).getHost())) {
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		}
		view.loadUrl(url);
		return true;
	}
}
