/*
 * Hosts the offer-wall web page inside a host Activity, which must forward its onCreate, key and
 * lifecycle callbacks here. onCreate runs first because it builds the progress dialog, the web
 * view and the JavaScript bridge that every other method relies on. Page loads show the dialog
 * through loading(true), and finished pages hide it through loading(false). Both calls are posted
 * to one Handler, and the shared finished flag stops them once the user has backed out. The
 * destroyed flag is set by onDestroy and cleared by onResume, and together with the bridge's
 * progress state it decides whether the web view is destroyed.
 */
package com.baidu.mobads.appoffers.remote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.baidu.mobads.appoffers.remote.util.Logger;
import com.baidu.mobads.appoffers.remote.util.MyWebViewClient;
import com.baidu.mobads.appoffers.remote.util.OffersWebView;

public class OffersActivity {
    static final String TAG = OffersActivity.class.getSimpleName();

    /**
     * Handler() binds to the Looper of the thread that creates this object, so every posted dialog
     * change runs on that thread.
     */
    private Handler handler = new Handler();
    final Activity activity;
    OffersWebView webview;
    ProgressDialog progressDialog;
    /**
     * Set by finishAndDismiss and never reset, so a late page event cannot reopen the dialog after
     * the host starts finishing.
     */
    boolean finished = false;
    JsInterface jsInterface;
    private boolean destroyed = false;

    public OffersActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Marks the flow finished and dismisses the dialog on the handler thread. A missing or
     * already-detached dialog is only logged.
     */
    final void finishAndDismiss() {
        handler.post(new Runnable() {
            public void run() {
                try {
                    finished = true;
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Logger.debug(TAG, e);
                }
            }
        });
    }

    /**
     * Destroys the web view only when it exists, is not visible, and onDestroy has run since the
     * last onResume.
     */
    protected void destroyWebView() {
        if (webview == null)
            return;
        if (webview.getVisibility() == View.VISIBLE)
            return;

        if (destroyed) {
            Logger.debugObjects(TAG, "webview destroy");
            webview.destroy();
        }
    }


    /**
     * Returns true only for a back-key press, and only when the page has registered a back watch
     * on the bridge, which then receives the event through fireBackKey. Otherwise it returns
     * false, leaving the event unhandled here.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.debug("OffersActivity.dispatchKeyEvent");

        boolean byUser = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == event.getKeyCode() && jsInterface != null) {
            if (jsInterface.hasWatchBack()) {
                byUser = true;
                jsInterface.fireBackKey();
            }
        }

        return byUser;
    }

    protected Handler getHandler() {
        return handler;
    }

    public OffersWebView getWebview() {
        return webview;
    }

    protected void loadUrl(String url) {
        webview.loadUrl(url);
    }

    /**
     * show true calls show and false calls hide. Requests posted after finished is set are
     * dropped.
     */
    protected void loading(final boolean show) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (finished) {
                        Logger.debugObjects(TAG, "finished, not to show dialog");
                        return;
                    }

                    if (show) {
                        progressDialog.show();
                    } else {
                        progressDialog.hide();
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, e);
                }
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        Logger.debugObjects(TAG, "onCreate");

        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setMessage("加载中");
        // A back press while the dialog is showing finishes the host instead of only closing the
        // dialog. finishAndDismiss sets finished so that pending loading posts do not show it
        // again.
        this.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                try {
                    Logger.debugObjects(TAG, "ProcessDialog", progressDialog.isShowing(),
                            event.getAction(), webview.canGoBack(), keyCode, "/", KeyEvent.KEYCODE_BACK);

                    if (KeyEvent.KEYCODE_BACK == keyCode && progressDialog.isShowing()
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        Logger.debugObjects(TAG, "ProcessDialog BACK");
                        finishAndDismiss();
                        activity.finish();
                        return true;
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, e);
                }
                return false;
            }
        });

        // Both extras are put by OffersManager.showOffersWithPlaceId. curl is the page to open and
        // placeId goes to the bridge.
        final String curl = activity.getIntent().getStringExtra("curl");
        final String placeId = activity.getIntent().getStringExtra("placeId");

        webview = new OffersWebView(activity);

        // requestWindowFeature must come before setContentView, or Android throws when the feature
        // is requested.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        activity.setContentView(webview);

        // The extra is the string "true" or "false", read from the caller's window flags when the
        // intent was built.
        boolean isFullScreen = activity.getIntent().getStringExtra("isFullScreen").equalsIgnoreCase("true");
        if (isFullScreen) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        jsInterface = new JsInterface(activity, webview, false, placeId);
        // When the page asks to close, the host Activity finishes.
        jsInterface.setJsLitener(new JsInterfaceListener() {
            @Override
            public void close() {
                activity.finish();
            }
        });

        // The page's scripts call this name; the local error page uses it for its network-settings
        // button.
        webview.addJavascriptInterface(jsInterface, "MobadsSdk");

        webview.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
            }

            public void onPageFinished(WebView view, String url) {
                try {
                    Logger.debugObjects(TAG, "onPageFinished");


                    loading(false);
                    // The bridge is registered again on each finished page.
                    view.addJavascriptInterface(jsInterface, "MobadsSdk");
                } catch (Exception e) {
                    Logger.debug(TAG, e);
                }
                super.onPageFinished(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                Logger.debugObjects(TAG, "onPageStarted,url=", url);
                if (!url.contains("http")) {
                    view.stopLoading();
                    return;
                }
                super.onPageStarted(view, url, favicon);
                try {
                    loading(true);
                } catch (Exception e) {
                    Logger.debug(TAG, e);
                }

            }

            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {

                Logger.debugObjects(TAG, "onReceivedError", errorCode,
                        description, failingUrl);

                try {
                    // Only a failure of the wall page itself is replaced by the local error page.
                    // Using curl as the base URL makes that page's reload button retry the wall.
                    if (failingUrl.startsWith("http://mobads.baidu.com/wall/wall.htm")) {
                        view.loadDataWithBaseURL(curl, OffersUtil.getNetworkErrorPage(), "text/html", "UTF-8", null);
                    }

                } catch (Exception e) {
                    Logger.debug(TAG, e);
                }
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Logger.debugObjects(TAG, "shouldOverrideUrlLoading " + url);
                    // Returning false hands non-http URLs back to the WebView's default handling.
                    if (!url.contains("http")) {
                        Logger.debugObjects(TAG, "shouldOverrideUrlLoading,return false");
                        return false;
                    }

                    // http links load in this same view with the dialog shown. Returning true
                    // tells the WebView not to load the URL itself.
                    loading(true);
                    view.loadUrl(url);
                    return true;
                } catch (Exception e) {
                    Logger.debug(TAG, e);
                }

                return true;
            }


        });

        loading(true);
        // curl from OffersManager has no query of its own, so "?" starts the query with the
        // version parameter.
        webview.loadUrl((curl) + "?v=20150819");
    }

    /**
     * If the bridge reports progress, the web view stays alive. destroyed stays true, so a later
     * destroyWebView call can destroy it once it is hidden.
     */
    public void onDestroy() {
        try {
            Logger.debugObjects(TAG, "onDestroy");
            destroyed = true;
            webview.stopLoading();
            if (!jsInterface.hasProgress()) {
                this.webview.destroy();
            }
            jsInterface.cleanWatchBack();
        } catch (Exception e) {
            Logger.debug(TAG, e);
        }
    }

    /**
     * Back walks the web history first and finishes the host only when there is no history left.
     * The R key reloads the page. Both cases are consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            Logger.debugObjects(TAG, keyCode + "|" + event, webview.canGoBack());
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (webview.canGoBack()) {
                    webview.goBack();
                    return true;
                } else {
                    this.activity.finish();
                    return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_R) {
                this.webview.reload();
                return true;
            }
        } catch (Exception e) {
            Logger.debug(TAG, e);
        }
        return false;
    }

    /**
     * The dialog is dismissed on pause; a later page event shows it again through loading(true)
     * unless finished is set.
     */
    protected void onPause() {

        try {
            Logger.debugObjects(TAG, "onPause");
            this.progressDialog.dismiss();
        } catch (Exception e) {
            Logger.debug(TAG, e);
        }
    }

    /**
     * Tells the page the host came back to the foreground.
     */
    protected void onRestart() {
        if (jsInterface != null) {
            jsInterface.fireResumeKey();
        }
    }

    /**
     * Clears destroyed so destroyWebView leaves the view alone while the host is running again.
     */
    protected void onResume() {
        destroyed = false;
        Logger.debugObjects(TAG, "onResume");
    }


}
