/*
 * Builds the signed point-update request URL and runs HTTP GETs on new threads.
 * createPointUpdateURL gathers device identifiers, the app id, a timestamp and a random nonce into
 * a map. It signs the encoded values with an MD5 over them plus the current token, then
 * Base64-encodes the whole query into one parameter. httpGet hands the URL and a ResultCallback to
 * HttpGetTask.
 */
package com.baidu.mobads.appoffers.remote;

import android.content.Context;

import com.baidu.mobads.appoffers.remote.util.Base64Codec;
import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PointConnection {
    public static final String TYPE_POINT = "p";

    Context context;
    /**
     * Overwritten on each createPointUpdateURL call and kept on the instance afterwards.
     */
    String nonce;

    public PointConnection(Context context) {
        this.context = context;
    }

    public String createPointUpdateURL(PointUpdateURLParams params) {

        // urlStr is only assigned on the last step, so any exception along the way returns "".
        String urlStr = "";
        try {
            String type = params.getType();
            String points = String.valueOf(params.getPoint());
            String imei = DeviceManager.getDeviceId(this.context);
            String cuid = DeviceManager.getCUID(this.context);
            String apiKey = DeviceManager.getAppId(this.context);
            String ts = String.valueOf(System.currentTimeMillis());
            nonce = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
            String mac = PointsUtil.getInstance().getMacFromOSOrSP(this.context);
            String androidId = DeviceManager.getAndroidId(this.context);
            String imsi = DeviceManager.getImsi(this.context);
            String userName = params.getUserName();

            String curToken = PointsUtil.getInstance().getToken();

            Map<String, String> map = new HashMap<String, String>();
            map.put("t", type);
            map.put("p", points);
            map.put("i", imei);
            map.put("m", mac);
            map.put("c", cuid);
            map.put("an", androidId);
            map.put("im", imsi);
            map.put("a", apiKey);
            map.put("ts", ts);
            map.put("r", nonce);

            StringBuilder valuesBuilder = new StringBuilder();
            StringBuilder queryBuilder = new StringBuilder();
            // HashMap iteration order is unspecified, but the signed value list and the query come
            // from the same loop, so their orders match within one call.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String encodeStr = CommonUtil.encodeValue(entry.getValue());
                CommonUtil.appendWithSeparator(valuesBuilder, encodeStr, ",");
                CommonUtil.appendWithSeparator(queryBuilder, entry.getKey() + "=" + encodeStr, "&");
            }
            // sg is the MD5 of the comma-joined encoded values followed by the token. The keys are
            // not part of the signed text.
            String sg = CommonUtil.md5(new StringBuilder().append(valuesBuilder.toString()).append(curToken).toString());
            CommonUtil.appendWithSeparator(queryBuilder, "sg=" + sg, "&");
            // u is appended after sg, so the user name is not covered by the signature.
            CommonUtil.appendWithSeparator(queryBuilder, "u=" + CommonUtil.encodeValue(userName), "");
            // The whole query, sg and u included, is Base64-encoded into a single "wallpoint"
            // parameter.
            urlStr = new StringBuilder().append("http://").append("mobads-logs.baidu.com:80/ad.log").append("?").append("wallpoint").append("=").append(Base64Codec.encode(queryBuilder.toString())).toString();
        } catch (Exception e) {
            Logger.debug(e);
        }

        Logger.debugObjects(new Object[]{"createAdReqURL", urlStr});

        return urlStr;
    }

    /**
     * Returns at once; the result arrives on the new thread through the callback.
     */
    public void httpGet(String url, ResultCallback resultCallback) {
        Thread thread = new Thread(new HttpGetTask(this, resultCallback, url));
        thread.start();
    }

    /**
     * Offers a one-argument and a two-argument result form; which one is called depends on the
     * task.
     */
    interface ResultCallback {
        void onResult(String result);

        void onResult(String result, String message);
    }

}
