/*
 * Static helpers used by the wall and its JavaScript bridge: an inline HTML page shown when the
 * wall fails to load, installing an APK file, launching another app (and optionally recording
 * points for it), and opening the wireless settings screen. Each launcher adds
 * FLAG_ACTIVITY_NEW_TASK except openApp, which uses the package manager's launch intent unchanged.
 */
package com.baidu.mobads.appoffers.remote;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.baidu.mobads.appoffers.remote.util.Logger;

import java.io.File;

public class OffersUtil {
    /**
     * A format string that takes an integer (%d) followed by a string (%s).
     */
    public static final String notifUserStr = "任务完成，增加了%d%s";

    /**
     * The first button calls the bridge registered as MobadsSdk, so the page only works in a web
     * view carrying that interface. The second button reloads against the base URL the caller
     * supplied.
     */
    public static String getNetworkErrorPage() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<html lang=\"en-US\"><head><meta charset=\"UTF-8\">");
        // Fixes the layout width at 480 and the scale at 0.66, so the page looks the same on every
        // screen width.
        buffer.append("<meta name=\"viewport\" content=\"width=480,initial-scale=0.66,minimum-scale=0.66,maximum-scale=0.66\" />");
        buffer.append("<title>error</title>");
        buffer.append("<style type=\"text/css\"> *{ -webkit-tap-highlight-color: rgba(255, 255, 255, 0);} body, ul, li, p, h1, h2, div{");
        buffer.append("margin: 0; padding: 0;} #error{position: absolute;height: 100%;width: 100%;left: 0;padding-top: 64px;box-sizing: border-box;");
        buffer.append("display: table;}#error .error_cell{display: table-cell;vertical-align: middle;text-align: center;}");
        buffer.append("#error h2{font-size: 24px;color: #373737;margin-bottom: 15px;} #error .btn{font-size: 18px;width: 102px;height: 46px;}");
        buffer.append("</style></head><body><div id=\"error\"><div class=\"error_cell\">");
        buffer.append("<h2>加载失败，请检查您的网络环境...</h2>");
        buffer.append("<button class=\"btn\" id=\"resetNetworkBtn\" onclick=\"MobadsSdk.setNetworkState();\">设置网络</button>");
        buffer.append("<button class=\"btn\" onclick=\"location.reload();\">重新加载</button>");
        buffer.append("</div></div></body></html>");
        return buffer.toString();
    }

    public static void installApp(Context context, String path) {
        Logger.debug("installApp");

        // ACTION_VIEW with the package-archive MIME type hands the file to the system installer.
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static void openApp(Context context, String pname) {
        Logger.debug("openApp");


        PackageManager pm = context.getPackageManager();
        // Uses the package's launcher intent as the package manager returns it, without adding
        // flags.
        Intent mainIntent = pm.getLaunchIntentForPackage(pname);
        context.startActivity(mainIntent);
    }

    public static boolean openAppAndGivePoints(Context context, String pkg, int points) {
        Logger.debug("openAppAndGivePoints");

        openApp(context, pkg);

        // Points are recorded with the current time only when positive. For example, 0 or -5 opens
        // the app and records nothing.
        if (points > 0) {
            AppPointRecorder.addPoint(context, pkg, System.currentTimeMillis(), points);
            return false;
        }

        return false;
    }

    public static void setNetworkState(Context context) {
        context.startActivity(new Intent(
                Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

}
