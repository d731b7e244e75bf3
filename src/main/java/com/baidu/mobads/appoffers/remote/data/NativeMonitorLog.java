/*
 * Sends one monitoring GET request per ad event. A caller passes either an ad response or a
 * placement id together with a state code. The data is gathered into a MonitorParameter, and
 * sendLog builds a query string in which several fields are Base64-encoded, then hands it to
 * CommonUtil.sendRequest. A lazily created singleton holds the application context that every call
 * shares. sendLog catches any exception while building or sending and only logs it at debug level.
 */
package com.baidu.mobads.appoffers.remote.data;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.baidu.mobads.appoffers.remote.DeviceManager;
import com.baidu.mobads.appoffers.remote.util.Base64Codec;
import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;
import com.baidu.mobads.appoffers.remote.util.SdkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NativeMonitorLog {
    /**
     * These codes are passed as the state argument of sendMonitorLog and become the first
     * comma-separated item of extra2.
     */
    protected static final String STATE_REQUEST = "aa";
    protected static final String STATE_REQUEST_AVAILABLE = "ab";
    protected static final String STATE_CLICK = "ac";
    protected static final String STATE_DOWNLOAD = "ad";
    protected static final String STATE_INSTALL = "ae";
    protected static final String STATE_ACTIVE = "af";
    private static NativeMonitorLog instance;
    private Context appContext;

    private NativeMonitorLog(Context context) {
        // Keeps the application context rather than the one passed in, so the long-lived singleton
        // does not hold a reference to a shorter-lived context.
        appContext = context.getApplicationContext();
    }

    private String getTimestamp() {
        // Produces 14 digits, year through seconds with no separators, in the device's default
        // time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        return formatter.format(new Date());
    }

    private String encodeUrl(String url) {
        return Base64Codec.encode(url);
    }

    /**
     * With no click-log url, it Base64-encodes appid plus "_wall" (appid "123" gives
     * encode("123_wall")). Otherwise it returns the click url's url2 query parameter unchanged,
     * which is null when that parameter is absent. An exception, such as parsing an opaque URI,
     * leaves the result as "".
     */
    private String extractUrl2(String url, String appid) {
        String url2 = "";
        try {
            if (TextUtils.isEmpty(url)) {
                String data = appid + "_wall";
                url2 = encodeUrl(data);
            } else {
                Uri uri = Uri.parse(url);
                url2 = uri.getQueryParameter("url2");
            }
        } catch (Exception e) {
            Logger.debug(e);
        }

        return url2;
    }

    /**
     * Gives "state,timestamp,package,charge". For a placement-only log the last two slots stay
     * empty, as in "aa,<timestamp>,,".
     */
    private String buildExtraParams(String downloadState, String pkg, String adCharge) {
        return downloadState + "," + getTimestamp() + "," + pkg + "," + adCharge;
    }

    private void sendLog(MonitorParameter p) {
        try {
            String clkurl = p.getClklogurl();
            String pkg = p.getPackageName();
            String adCharge = p.getAdCharge();
            String apid = p.getApid();
            String downloadState = p.getDownloadState();
            String chid = DeviceManager.getAppChannel(appContext);
            // An "error" channel result is sent as an empty chid.
            if ("error".equals(chid)) {
                chid = "";
            }

            String appid = DeviceManager.getAppId(appContext);

            // Only url2, v, extra2 and sn are Base64 values; apid and chid are inserted raw, and
            // openid and idfa are always empty. A null url2 is formatted by %s as the text "null".
            String url = String.format(
                    "http://mobads-logs.baidu.com/ad.log?"
                            + "url2=%s&"
                            + "v=%s&"
                            + "extra2=%s&"
                            + "sn=%s&"
                            + "openid=%s&idfa=%s&"
                            + "apid=%s&"
                            + "chid=%s",
                    extractUrl2(clkurl, appid),
                    encodeUrl(SdkInfo.VERSION),
                    encodeUrl(buildExtraParams(downloadState, pkg, adCharge)),
                    encodeUrl(DeviceManager.getDeviceId(appContext)),
                    "", "",
                    apid,
                    chid);


            CommonUtil.sendRequest(appContext, url);
        } catch (Exception e) {
            Logger.debug(e);
        }
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static NativeMonitorLog getInstance(Context context) {
        if (instance == null) {
            synchronized (NativeMonitorLog.class) {
                if (instance == null) {
                    instance = new NativeMonitorLog(context);
                }
            }
        }
        return instance;
    }

    public void sendMonitorLog(NativeResponseImpl item, String state) {
        // Takes the click url, package, charge and apid from the ad. A null item throws here,
        // outside sendLog's catch.
        MonitorParameter p = new MonitorParameter(item);
        p.setDownloadState(state);
        sendLog(p);
    }

    public void sendMonitorLog(String apid, String state) {
        // The other fields stay "", so url2 falls back to the appid-based value and extra2 has
        // empty package and charge slots.
        MonitorParameter p = new MonitorParameter();
        p.setDownloadState(state);
        p.setApid(apid);
        sendLog(p);
    }

    protected class MonitorParameter {
        MonitorParameter() {
        }

        MonitorParameter(NativeResponseImpl item) {
            clklogurl = item.getClickLogUrl();
            packageName = item.getAppPackage();
            adCharge = item.getAdCharge();
            apid = item.getApid();
        }

        /**
         * Every field starts as "", so extra2 and the query only contain "null" if a setter or the
         * ad supplies null.
         */
        private String clklogurl = "";
        private String packageName = "";
        private String adCharge = "";
        private String apid = "";
        private String downloadState = "";

        public String getAdCharge() {
            return adCharge;
        }

        public String getApid() {
            return apid;
        }

        public String getClklogurl() {
            return clklogurl;
        }

        public String getDownloadState() {
            return downloadState;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setAdCharge(String adCharge) {
            this.adCharge = adCharge;
        }

        public void setApid(String apid) {
            this.apid = apid;
        }

        public void setClklogurl(String clklogurl) {
            this.clklogurl = clklogurl;
        }

        public void setDownloadState(String downloadState) {
            this.downloadState = downloadState;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

    }

}
