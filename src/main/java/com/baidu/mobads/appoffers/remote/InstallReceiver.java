/*
 * Awards points when an advertised app is installed. A single receiver, created and registered on
 * the application context by getInstance, listens for package-added broadcasts. Callers register
 * offers with addPackMap in a static map keyed by package name. On a matching install, onReceive
 * may start a CurlTask thread, notifies the listener, opens the app with its points and then drops
 * the entry.
 */
package com.baidu.mobads.appoffers.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.baidu.mobads.appoffers.remote.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class InstallReceiver extends BroadcastReceiver {
    /**
     * Set once by getInstance and used for the registration call.
     */
    private static Context appContext;
    public static InstallReceiver installReceiver = null;
    /**
     * 已注册的app
     * PackageName,RegistedPack
     */
    public static Map<String, RegistedPack> regMap = new HashMap<String, RegistedPack>();

    
    /**
     * Must run after installReceiver and appContext are set, which getInstance does first.
     */
    private static void registerPackageReceiver() {
    	Logger.debugObjects("InstallReceiver", "registerReceiver");
        IntentFilter filter = new IntentFilter(
                Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        appContext.registerReceiver(installReceiver, filter);
    }

    /**
     * Only the first call creates and registers the receiver. Later calls ignore their context and
     * return the same instance.
     */
    public static InstallReceiver getInstance(Context context) {
        if (installReceiver == null) {
            installReceiver = new InstallReceiver();
            appContext = context.getApplicationContext();
            registerPackageReceiver();
        }
        return installReceiver;
    }

    /**
     * A second pack with the same package name replaces the first.
     */
    public synchronized boolean addPackMap(RegistedPack pack) {
        regMap.put(pack.getPackageName(), pack);
        return true;
    }
    
    /**
     * Builds a RegistedPack from the given values and stores it like the other overload, with no
     * install listener set.
     */
    public synchronized boolean addPackMap(String packName, String url, int points, String curl) {
    	Logger.debugObjects("InstallReceiver", "addPackMap:packName is:", packName);
    	RegistedPack rp = new RegistedPack();
    	rp.setPackageName(packName);
    	rp.setUrl(url);
    	rp.setPoint(points);
    	rp.setCurl(curl);
        regMap.put(rp.getPackageName(), rp);
        return true;
    }
    
    protected synchronized RegistedPack inPackMap(String packName) {
        return regMap.get(packName);
    }    

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            String dataString = intent.getDataString();
            Logger.debugObjects("InstallReceiver", "---------------"+dataString);
            
            // A data string such as "package:com.example.app" becomes "com.example.app", the form
            // used as map keys.
            String packageName = dataString.replace("package:", "");
            RegistedPack rp = inPackMap(packageName);
            if (rp != null) {
                try {
                    // The curl task runs only when curl is non-empty. The listener is told and
                    // points are given either way.
                    if (!TextUtils.isEmpty(rp.getCurl())) {
                    	Thread thread = new Thread(new CurlTask(this, context, rp));
                        thread.start();
                    }
                    if (rp.getAppInstallListener() != null ) {
                    	rp.getAppInstallListener().onInstalled();// 通知外面已经安装完成
                    }
                } catch (Exception e) {
                    Logger.debug(e);
                }
                try {
                	// Waits 600 ms before opening the app and awarding rp's points. Any failure
                	// here is only logged.
                	Thread.sleep(600);
                    OffersUtil.openAppAndGivePoints(context, packageName, rp.getPoint());
                } catch (Exception e) {
                	Logger.debug("InstallReceiver", e);
                }
                // Handled entries are removed, so reinstalling the same package awards nothing
                // unless it is registered again.
                removePackMap(packageName);
            } else {
            	Logger.debugObjects("InstallReceiver", "Not Registed");
            }
        }
    }

    protected synchronized boolean removePackMap(String pName) {
    	Logger.debugObjects("InstallReceiver", "removePackMap:packName is:", pName);
        regMap.remove(pName);
        return true;
    }
}
