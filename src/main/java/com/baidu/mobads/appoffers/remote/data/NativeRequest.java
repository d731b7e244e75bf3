/*
 * Fetches native ads on a background thread. requestAd takes a JSON object of device and app
 * fields plus an ad count. buildParams stores that JSON in adJson for the getParam helpers and
 * maps it into a flat parameter map. buildUrl joins the map into "&key=value" pairs and
 * Base64-encodes the whole string into a single code2 parameter. The fetched body, or a failure
 * message, is delivered to the listener on the worker thread.
 */
package com.baidu.mobads.appoffers.remote.data;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobads.appoffers.remote.util.Base64Codec;
import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;
import com.baidu.mobads.appoffers.remote.util.SdkInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeRequest {
    Context context;
    RequestAdListener listener;
    private JSONObject adJson;

    public NativeRequest(Context context, RequestAdListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private String getUser() {
        // The encoded user value falls back to "default" when it is empty.
        String user = CommonUtil.encodeValue(getParam("USER"));
        if (TextUtils.isEmpty(user))
            user = "default";
        return user;
    }

    /**
     * For a missing key, opt returns null and toString throws, so the catch yields "". Non-string
     * values become their JSON text, so 1080 gives "1080".
     */
    private String getParam(String key) {
        String value = "";
        try {
            value = adJson.opt(key).toString();
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Values are not URL-encoded one by one, and the leading "&" is kept, so {n=5} encodes "&n=5".
     * HashMap iteration order is unspecified. A null value would throw here and reach requestAd's
     * catch.
     */
    private String buildUrl(Map<String, Object> params) {
        StringBuilder p = new StringBuilder();
        if (params != null) {
            for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                String value = params.get(key).toString();
                p.append("&").append(key).append("=").append(value);
            }
        }

        return "http://mobads.baidu.com/cpro/ui/mads.php?code2=" + Base64Codec.encode(p.toString());
    }

    /**
     * Keeps only three-element entries and writes each as "a_b_c", joined by "|", so
     * [[1,2,3],[4,5]] gives "1_2_3". A missing array yields "". A non-array element stops the
     * loop, and the partial result keeps its trailing "|".
     */
    private String joinTriples(JSONArray array) {
        String result = "";
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONArray data = array.optJSONArray(i);
                if (data.length() == 3)
                    result += String.format("%s_%s_%s|", data.get(0), data.get(1), data.get(2));
            }

            if (result.length() > 0)
                result = result.substring(0, result.length() - 1);
        } catch (Exception e) {
            Logger.debug(e);
        }

        return result;
    }

    final Map<String, Object> buildParams(JSONObject json, int count) {
        // Must be set before any getParam or getJsonArray call below, because they read adJson.
        this.adJson = json;
        Map<String, Object> params = new HashMap<String, Object>();
        // "u" is fixed; the actual user value goes under "user".
        params.put("u", "default");
        params.put("ie", 1);
        params.put("n", count);
        params.put("tm", 512);
        params.put("cm", 512);
        params.put("md", 1);
        params.put("at", 3);
        params.put("v", SdkInfo.VERSION); // 版本号
        params.put("cs", getParam("CS"));
        params.put("pk", getParam("PACK")); // 包名
        // q gets the "_cpr" suffix only if it does not already end with it.
        params.put("q", ensureCprSuffix(getParam("APPSEC")));
        params.put("appid", getParam("APPSID"));
        params.put("apid", getParam("APID"));
        params.put("w", getParam("SW"));
        params.put("h", getParam("SH"));
        params.put("tp", getParam("MODEL")); // 手机型号
        params.put("brd", getParam("BRAND")); // 手机品牌
        params.put("os", "android"); // 操作系统
        params.put("bdr", getParam("BDR"));
        params.put("sw", getParam("SW"));
        params.put("sh", getParam("SH"));
        params.put("sn", getParam("SN"));
        params.put("nop", getParam("ISP")); // 手机运营商
        params.put("temp", "wall_native");
        // swi is 1 only when the field's text is exactly "true".
        params.put("swi", "true".equals(getParam("SWI")) ? 1 : 0);
        params.put("im", getParam("IMSI")); // imsi号码
        params.put("cid", joinTriples(getJsonArray("CELL"))); // 基站信息
        params.put("wi", joinPairs(getJsonArray("WIFI"))); // wifi信息
        params.put("g", formatTriple(getJsonArray("GPS"))); // gps信息
        params.put("ip", "");
        params.put("act", "DL");
        params.put("tel", "");
        params.put("uk", "");
        params.put("sex", "");
        params.put("zip", "");
        params.put("tab", 0);
        params.put("sdc", getParam("SDC"));
        params.put("trftp", "sdk_" + getParam("WRAPPER_VER"));
        params.put("sen", "");
        params.put("acc", "");
        params.put("fet", "ANTI,ALOG");
        params.put("prod", "wall");
        params.put("chid", getParam("CHID"));
        params.put("udid", "");
        params.put("idfa", "");
        params.put("user", getUser());
        params.put("mac", CommonUtil.encodeValue(getParam("MAC")));
        params.put("android_id", CommonUtil.encodeValue(getParam("ANID")));
        params.put("p_ver", getParam("P_VER"));
        // The key includes the current time in milliseconds, so it differs between calls, with
        // value 1.
        params.put("b" + System.currentTimeMillis(), 1);
        return params;
    }

    /**
     * Same as joinTriples, but for two-element entries written as "a_b".
     */
    private String joinPairs(JSONArray array) {
        String result = "";
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONArray data = array.optJSONArray(i);
                if (data.length() == 2)
                    result += String.format("%s_%s|", data.get(0), data.get(1));
            }

            if (result.length() > 0)
                result = result.substring(0, result.length() - 1);
        } catch (Exception e) {
            Logger.debug(e);
        }

        return result;
    }

    private JSONArray getJsonArray(String key) {
        JSONArray array;
        try {
            // optJSONArray returns null for a missing or non-array key. The catch covers only a
            // null adJson, so the join helpers must handle a null array.
            array = adJson.optJSONArray(key);
        } catch (Exception e) {
            array = new JSONArray();
        }

        return array;

    }

    private String ensureCprSuffix(String appSec) {
        // "abc" becomes "abc_cpr" and "abc_cpr" stays unchanged; getParam never returns null, so
        // endsWith is safe to call.
        if (!appSec.endsWith("_cpr")) {
            appSec = appSec + "_cpr";
        }

        return appSec;
    }

    private String formatTriple(JSONArray gps) {
        String s = "";
        try {
            // Only an exactly three-element array is formatted; anything else yields "".
            if (gps.length() == 3)
                s = String.format("%s_%s_%s", gps.get(0),
                        gps.get(1), gps.get(2));
        } catch (Exception e) {
            Logger.debug(e);
        }
        return s;
    }

    /**
     * i is the ad count sent as "n". If onSuccess itself throws, the catch also calls onFailed.
     * Without a listener, no thread is started.
     */
    protected void requestAd(final JSONObject object, final int i) {
        if (listener != null) {
            Thread requestThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String url = buildUrl(buildParams(object, i));
                        String result = CommonUtil.fetchContent(context, url);
                        listener.onSuccess(result);
                    } catch (Exception e) {
                        Logger.debug(e);
                        listener.onFailed("Network Connection Exception");
                    }
                }
            });
            requestThread.start();
        }
    }

    /**
     * Both callbacks run on the request's worker thread.
     */
    public interface RequestAdListener {
        void onSuccess(String adInfo);

        void onFailed(String message);
    }
}
