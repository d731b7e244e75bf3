/*
 * Loads offer ads for one slot. loadAd starts a RequestAdTask on a new thread, and NativeRequest
 * is built with an AdResponseListener for this manager. handleResponse turns a JSON reply into
 * NativeResponseImpl objects and drops ads whose app is installed, already done, worth no points
 * or not charge-active. The rest are sorted and passed to listener.onNativeLoad; in every other
 * case onNativeFail gets a reason.
 */
package com.baidu.mobads.appoffers.remote.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mobads.appoffers.remote.DeviceManager;
import com.baidu.mobads.appoffers.remote.OffersManager;
import com.baidu.mobads.appoffers.remote.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeManager {

    NativeRequest nativeRequest;
    Context context;
    String slotId;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public NativeManager(Context context, String appSid, String adplaceID) {
        this.context = context;
        this.slotId = adplaceID;
        // The app sid goes to OffersManager statically instead of being kept in this object.
        OffersManager.setAppSid(appSid);
        nativeRequest = new NativeRequest(context, new AdResponseListener(this));
    }


    /**
     * 处理服务器端的响应结果
     */
    final void handleResponse(String response) {
        JSONArray adArray = null;
        try {

            JSONObject jsonObject = new JSONObject(response);

            // Defaults to 1 when the field is missing. Only an explicit 0 stops the load; negative
            // values pass.
            int exchangeRate = jsonObject.optInt("", 1);
            if (exchangeRate == 0) {
                listener.onNativeFail("请将'虚拟货币汇率'设置为大于0");
                return;
            }

            String version = jsonObject.optString("", "");

            // getJSONArray throws if the array is missing, which lands in the outer catch and
            // reports failure.
            adArray = jsonObject.getJSONArray("");
            List responseList = new ArrayList();

            if (adArray.length() > 0) {
                for (int i = 0; i < adArray.length(); i++) {
                    // A malformed entry is logged and skipped without failing the rest.
                    try {
                        JSONObject adInfoJSON = adArray.getJSONObject(i);
                        NativeResponseImpl.NativeResponseImplParameter parameter = new NativeResponseImpl.NativeResponseImplParameter();
                        parameter.context = context;
                        parameter.adJson = adInfoJSON.toString();
                        parameter.slotId = slotId;
                        parameter.version = version;
                        NativeResponseImpl adImpl = NativeResponseImpl.format(parameter);
                        String packageName = adImpl.getAppPackage();
                        // An ad is kept only if all four checks pass. The chain stops at the first
                        // true, so an installed app is dropped without its history or points being
                        // asked about.
                        boolean remove =
                                //判断当前条目是否已经存在与设备
                                (
                                        DeviceManager.checkApkInstalled(context, adImpl.getAppPackage()) ? true
                                                //判断当前条目是否已经完成广告投放
                                                : adImpl.isDoneInHistory() ? true
                                                : adImpl.getPoint() <= 0 ? true
                                                : !adImpl.isAdChargeActive() ? true
                                                : false
                                );

                        if (!remove) {
                            responseList.add(adImpl);
                        } else {
                            Logger.info("" + packageName + ") is filtered");
                        }
                    } catch (Exception e) {
                        Logger.debug("BaiduNative.loadNativeAd exception", e);
                    }
                }
                // Two separate failures: the server sent an empty array, or every ad was filtered
                // out.
                if (responseList.size() > 0) {
                    // The raw list is sorted by natural order, which needs NativeResponseImpl to
                    // be Comparable; otherwise the exception goes to the outer catch.
                    Collections.sort(responseList);
                    listener.onNativeLoad(responseList);
                    // The monitor log is sent only after a successful load.
                    NativeMonitorLog.getInstance(context).sendMonitorLog(slotId, "");
                } else {
                    listener.onNativeFail("response ad number is zero");
                }
            } else {
                listener.onNativeFail("Handle advertising response failed");
            }


        } catch (Exception localJSONException) {
            Logger.debug(localJSONException);
            listener.onNativeFail("Handle advertising response failed");
        }
    }


    /**
     * Field initialisers run before the constructor body, so listener is already set before any
     * response is handled.
     */
    NativeLoadAdListener listener = new CallbackLoadAdListener(this);


    public static interface NativeLoadAdListener {
        public void onNativeLoad(List<? extends NativeResponse> responses);

        public void onNativeFail(String reason);
    }

    Handler.Callback callback;

    /**
     * call-back实现
     */
    public void setRequestAdCallbackListener(Handler.Callback callback) {
        // Replaces any callback set before.
        this.callback = callback;
    }


    /**
     * @param count : 请求广告数目
     */
    public void loadAd(final int count) {

        // Each call starts its own thread, so overlapping calls run at the same time.
        new Thread(new RequestAdTask(this, count)).start();
    }
}
