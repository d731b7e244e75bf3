package com.example.offershost;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The host app's activity, in the proxy package that OffersManager.setPackageName names: the offer
 * wall's body is the SDK's OffersActivity, which this activity creates and forwards its calls to.
 */
public class OffersActivity extends Activity {
    public final com.baidu.mobads.appoffers.remote.OffersActivity body =
            new com.baidu.mobads.appoffers.remote.OffersActivity(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        body.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return body.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return body.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        body.onDestroy();
        super.onDestroy();
    }
}
