/*
 * An embeddable view form of the wall. It builds a web view with a translucent loading overlay and
 * a JavaScript bridge, then loads the wall page with query flags derived from isFullScreen.
 * ProgressChromeClient, OverlayClickListener and UrlWebViewClient each get this view and, where
 * passed, the overlay. Detaching from the window stops and may destroy the web view; becoming
 * visible notifies the page through the bridge.
 */
package com.baidu.mobads.appoffers.remote;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.baidu.mobads.appoffers.remote.util.Logger;
import com.baidu.mobads.appoffers.remote.util.OffersWebView;

public class OffersView extends RelativeLayout {
    static final String TAG = OffersView.class.getSimpleName();

    int viewState = 0;
    /**
     * Display density, used to turn dp sizes into pixels. For example, 80 at density 2.0 gives a
     * 160-pixel spinner.
     */
    float density;
    private OffersWebView webView;
    private Handler handler = new Handler();
    JsInterface jsInterface;

    public OffersView(final Context context, boolean isFullScreen) {
        this(context, isFullScreen, "");
    }

    public OffersView(final Context context, boolean isFullScreen, String placeId) {
        super(context);

        DeviceManager.checkPermissions(context);

        // nobar is the inverse of isFullScreen: true gives nobar=false and false gives nobar=true.
        // noback=true is always sent.
        final String url = "http://mobads.baidu.com/wall/wall.htm?noback=true&nobar=" + (isFullScreen ? "false" : "true") + "&" + "v=20150819";

        density = getResources().getDisplayMetrics().density;

        webView = new OffersWebView(context);
        RelativeLayout webViewContainer = new RelativeLayout(context);
        webViewContainer.addView(webView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        RelativeLayout progressContainer = new RelativeLayout(context);
        // The overlay is a 100 dp translucent grey square centered over the web view, holding an
        // 80 dp spinner.
        progressContainer.setBackgroundColor(0xaf777676);
        progressContainer.setOnClickListener(new OverlayClickListener(this, progressContainer));

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams prbParams = new RelativeLayout.LayoutParams((int) (80 * density),
                (int) (80 * density));
        prbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressContainer.addView(progressBar, prbParams);

        RelativeLayout.LayoutParams overlayParams = new LayoutParams((int) (100 * density),
                (int) (100 * density));
        overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        webViewContainer.addView(progressContainer, overlayParams);

        addView(webViewContainer, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        webView.setWebChromeClient(new ProgressChromeClient(this, progressContainer));

        // Passes true where OffersActivity passes false, and registers under the same name the
        // pages call.
        jsInterface = new JsInterface(context, webView, true, placeId);
        webView.addJavascriptInterface(jsInterface,
                "MobadsSdk");

        // The same URL is given to the client as the one loaded on the next line.
        webView.setWebViewClient(new UrlWebViewClient(this, url));


        webView.loadUrl(url);

    }

    protected Handler getMyHandler() {
        return this.handler;
    }

    protected void loadUrl(String url) {
        this.webView.loadUrl(url);
    }

    /**
     * Mirrors OffersActivity.onDestroy. The web view is kept alive while the bridge reports
     * progress, and back watches are cleared either way.
     */
    protected void onDetachedFromWindow() {
        try {
            Logger.debugObjects(TAG, "onDetachedFromWindow");
            webView.stopLoading();
            if (!jsInterface.hasProgress()) {
                this.webView.destroy();
            }
            this.jsInterface.cleanWatchBack();

        } catch (Exception e) {
            Logger.debug(TAG, e);
        }

        super.onDetachedFromWindow();
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    /**
     * Becoming visible again fires the page's resume event.
     */
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        Logger.debugObjects(TAG, "onWindowVisibilityChanged", visibility);

        if (visibility == View.VISIBLE && this.jsInterface != null) {
            this.jsInterface.fireResumeKey();
        }
    }

}
