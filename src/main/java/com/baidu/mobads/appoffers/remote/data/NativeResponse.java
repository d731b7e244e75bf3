/*
 * Contract for one native ad: exporting its data as JSON, handling a click on a view, and
 * recording an impression.
 */
package com.baidu.mobads.appoffers.remote.data;

import android.os.Handler;
import android.view.View;

import org.json.JSONObject;

public interface NativeResponse {
    JSONObject createAdInfoJson();

    void handleClick(View view, Handler.Callback callback);

    void recordImpression(View impressionView);
}
