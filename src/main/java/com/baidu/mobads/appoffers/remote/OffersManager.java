/*
 * Static entry points for the offer wall. Setters pass app id, secret and channel to
 * DeviceManager, while the user name and update listener go to PointsService. addPoints, subPoints
 * and getPoints each start a new thread with their task and return at once. showOffersWithPlaceId
 * checks the context and credentials, then launches the wall with the extras that
 * OffersActivity.onCreate reads.
 */
package com.baidu.mobads.appoffers.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;

public final class OffersManager {
    protected static String appChannel;

    /**
     * Stays null until setProxyLoader is called; getProxyLoader then falls back to a parent
     * loader.
     */
    private static ClassLoader proxyLoader = null;
    private static String packageName = "com.baidu.mobads.appoffers";

    /**
     * Each call starts its own thread, so several add and sub calls have no guaranteed order among
     * themselves.
     */
    public static void addPoints(Context context, int points) {
        Thread mThread = new Thread(new AddPointsTask(context, points));
        mThread.start();
    }

    /**
     * Packs a callback name and its JSON argument under the keys "method" and "method_param".
     */
    static Message buildMessage(String callback, String json) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("method_param", json);
        data.putString("method", callback);
        msg.setData(data);
        return msg;
    }

    static boolean isContextValid(Context context) {
        if (context == null) {
            String error = "百度积分墙提示：Context can't be null";
            Logger.error(error);
            return false;
        }
        return true;
    }

    /**
     * Returns "" for a null context instead of asking PointsService.
     */
    public static String getCurrencyName(Context context) {
        if (!isContextValid(context))
            return "";
        return PointsService.getInstance().getCurrencyName(context);
    }

    public static void getPoints(final Context context) {
        Thread mThread = new Thread(new GetPointsTask(context));
        mThread.start();
    }

    /**
     * Without an injected loader, returns the parent of the loader that loaded this class.
     */
    public static ClassLoader getProxyLoader() {
        if (proxyLoader == null) {
            Logger.debug("proxyLoader not from proxy");
            return OffersManager.class.getClassLoader().getParent();
        }

        return proxyLoader;
    }

    public static String getProxyPackName() {
        return packageName;
    }

    /**
     * 设置渠道号
     *
     * @param channelId 渠道
     */
    public static void setAppChannel(String channelId) {
        DeviceManager.setAppChannel(channelId);
    }

    @Deprecated
    public static void setAppSec(String appSec) {
        DeviceManager.setAppSec(appSec);
    }

    /**
     * 设置App sid（apikey，也称appId）
     *
     * @param appSid apikey
     */
    public static void setAppSid(String appSid) {
        DeviceManager.setAppId(appSid);
    }

    public static void setPackageName(String packageNameIn) {
        Logger.debugObjects(">>>setPackageName setted, package=", packageNameIn);

        packageName = packageNameIn;

    }

    /**
     * A null callback is ignored. Otherwise it is wrapped in a PointsCallbackAdapter before it
     * reaches PointsService.
     */
    public static void setPointsUpdateListener(Handler.Callback callback) {
        if(callback == null){
            return ;
        }
        PointsService.getInstance().setPointsUpdateListener(new PointsCallbackAdapter(callback));
    }

    public static void setProxyLoader(ClassLoader proxyLoaderIn) {
        Logger.debug(">>>setProxyLoader setted");

        proxyLoader = proxyLoaderIn;
    }

    public static void setUserName(String userNameStr) {
        PointsService.getInstance().setUserName(userNameStr);
    }

    public static void showOffers(final Context context) {
        showOffersWithPlaceId(context, "");
    }


    /**
     * An empty placeId is what showOffers passes.
     */
    public static void showOffersWithPlaceId(final Context context, String placeId) {
        if (!isContextValid(context)) {
            return;
        }
        DeviceManager.checkPermissions(context);
        // Both a null value and the string "error" from DeviceManager count as unconfigured, and
        // nothing is opened.
        if (DeviceManager.getAppId(context) == null
                || DeviceManager.getAppId(context).equals("error")
                || DeviceManager.getAppSec(context) == null
                || DeviceManager.getAppSec(context).equals("error")) {
            Logger.error("打开失败，请先配置appId与appSec||Open Failed, You need to config appId and appSec");

            return;
        }


        try {
            Intent intent = new Intent();

            // The cast requires an Activity. Any other Context throws inside the try and is only
            // logged. The caller's fullscreen flag is passed on as the string extra.
            if ((((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                intent.putExtra("isFullScreen", "false");
            } else {
                intent.putExtra("isFullScreen", "true");
            }

            intent.putExtra("curl", "http://mobads.baidu.com/wall/wall.htm");
            intent.putExtra("placeId", placeId);
            CommonUtil.startActivity(context, intent);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static void subPoints(Context context, int points) {
        Thread mThread = new Thread(new SubPointsTask(context, points));
        mThread.start();

    }
}
