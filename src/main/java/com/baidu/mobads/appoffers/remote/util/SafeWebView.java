package com.baidu.mobads.appoffers.remote.util;

import android.content.Context;
import android.webkit.WebView;

/**
 * removes the script interfaces that old system web views add by themselves
 */
public class SafeWebView extends WebView {
	public SafeWebView(Context context) {
		super(context);
		removeJavascriptInterface("searchBoxJavaBridge_");
		removeJavascriptInterface("accessibility");
		removeJavascriptInterface("accessibilityTraversal");
	}
}
