/*
 * Bridges an offer-wall page running in an OffersWebView to native device services: the page calls
 * the @JavascriptInterface methods, and answers go back through fireEvent, which posts a
 * FireEventTask to the Handler so the named JavaScript callback runs on the thread that built this
 * object. getDLProgress and cancelDownload look up the static download-task map by the MD5 of the
 * URL with tracking parameters stripped, and externalFilePath looks for an APK file named by that
 * same hash. The page registers callbacks with watchBack and watchResume, which fireBackKey and
 * fireResumeKey later invoke. The embedded flag decides whether back presses or a page without
 * progress close the hosting Activity or WebView.
 */
package com.baidu.mobads.appoffers.remote;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;
import com.baidu.mobads.appoffers.remote.util.OffersWebView;
import com.baidu.mobads.appoffers.remote.util.SdkInfo;
import com.baidu.mobads.appoffers.remote.util.Size;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JsInterface {
	/**
	 * Host hook, invoked only from changeProgressStatus and only when not embedded and the
	 * listener is non-null.
	 */
	public interface JSListener {
		/**
		 * javascript 调用 changeProgressStatus 且 hasProgress 为 false 时（非嵌入模式）回调，
		 * 此时javascript中没有进度提示，可以关闭WebView了
		 */
		void destroyWebView();
	}
	
	/**
	 * Keys of the JSON built by createJsonOfRequestAdParameters and sent to the page by getConfs.
	 */
	public static final String APPSID = "APPSID";
	
	public static final String APPSEC= "APPSEC";
	
	public static final String CHID2= "CHID";
	
	public static final String APID = "APID";
	
	public static final String PACK = "PACK";
	
	public static final String N = "N";

	public static final String BRAND = "BRAND";
	
	public static final String MODEL = "MODEL";

	public static final String DENSITY = "DENSITY";
	
	public static final String OS = "OS";
	
	public static final String BDR = "BDR";

	public static final String SW = "SW";
	
	public static final String SH = "SH";

	public static final String SN = "SN";

	public static final String ISP = "ISP";
	
	public static final String IMSI = "IMSI";
	
	public static final String CELL = "CELL";
	
	public static final String WIFI = "WIFI";
	
	public static final String GPS = "GPS";
	
	public static final String SWI = "SWI";
	
	public static final String CS = "CS";
	
	public static final String SDC = "SDC";
	
	public static final String USER = "USER";
	
	public static final String W = "W";
	
	public static final String H = "H";
	
	public static final String P_VER = "P_VER";
	
	public static final String MAC = "MAC";
	
	public static final String ANID = "ANID";
	
	public static final String WRAPPER = "WRAPPER";
	
	public static final String WRAPPER_VER = "WRAPPER_VER";
	
	
	/**
	 * javascript callback 方法用的任务状态
	 */
	protected static final String STATUS_NONE = "NONE";
	
	/**
	 * Compared case-insensitively with the "status" field the page sends to getDLProgress and
	 * onTaskStart; STATUS_INSTALLING is not compared anywhere in this class.
	 */
	protected static final String STATUS_DOWNLOADING = "DOWNLOADING";
	
	protected static final String STATUS_DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
	
	protected static final String STATUS_DOWNLOADED = "DOWNLOADED";
	
	protected static final String STATUS_INSTALLING = "INSTALLING";
	
	protected static final String STATUS_INSTALLED = "INSTALLED";
	
	protected static final String STATUS_DONE = "DONE";
	
	/**
	 * 推广类型
	 */
	protected static final int TYPE_DOWNLOAD = 2; // 下载流
	/**
	 * Only TYPE_DOWNLOAD is acted on; any other type, TYPE_VIDEO included, falls through to the
	 * default results.
	 */
	protected static final int TYPE_VIDEO =  64;   // 视频流
	
	public static final String TAG = "JsInterface";
	
	/**
	 * Public and may stay null; changeProgressStatus checks it before calling.
	 */
	public JSListener jsLitener;
	
	/**
	 * When true, backPressed does not finish the Activity and changeProgressStatus does not ask
	 * the listener to destroy the WebView.
	 */
	boolean embedded = false;
	
	/**
	 * Cast to Activity by backPressed when not embedded, so a non-embedded instance needs an
	 * Activity here.
	 */
	Context context;
	
	OffersWebView webView;
	
	//当前广告流的广告位ID
	String adSlotId = "";
	
	/**
	 * Created without a Looper argument, so it is bound to the constructing thread; callbacks,
	 * download starts, toasts and reloads are all posted here instead of running on the JavaScript
	 * bridge thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Static, so shared by all instances; onTaskStart adds a package name with an empty value
	 * after opening or installing it, and nothing in this class reads it.
	 */
	static Map<String, String> installedPacks = new HashMap<String, String>();
	
	/**
	 * Static and shared by all instances, keyed by CommonUtil.md5 of the stripped download URL.
	 */
	static Map<String, DownloaderTask> downloaderTasks = new HashMap<String, DownloaderTask>();
	
	/**
	 * Last hasProgress value reported by the page, returned by hasProgress().
	 */
	private boolean progressFlag = false;
	
	/**
	 * Name of the JavaScript function to call on back; null means the page has not registered one,
	 * which hasWatchBack tests.
	 */
	private String backWatchEvent = null;
	
	/**
	 * Name of the JavaScript function to call on resume; fireResumeKey does nothing while it is
	 * null.
	 */
	private String resumeWatchEvent = null;
	
	/**
	 * adSlotId is passed to createJsonOfRequestAdParameters by getConfs as the APID value.
	 */
	public JsInterface(Context context, OffersWebView webView, boolean embedded, String adSlotId) {
		super();
		this.context = context;
		this.webView = webView;
		this.embedded = embedded;
		this.adSlotId = adSlotId;
	}

	/**
	 * 去掉URL中的的参数，以便计算KEY
	 */
	private String stripTrackingParams(String url){
		// Removes only the name=value pair and keeps separators: "a.apk?__mobads_ta=abc&v=1"
		// becomes "a.apk?&v=1". A pair with an empty value, like "__mobads_ta=&", is left
		// untouched because the pattern needs at least one character.
		url = url.replaceAll("__mobads_ta=[^&]+", "");
		url = url.replaceAll("__mobads_charge=[^&]+", "");
		return url;
	}
	
	private boolean isSystemApp(PackageInfo pInfo) {
		// True when the FLAG_SYSTEM bit is set; getInstalled uses it to leave system packages out.
		return (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
	
	@JavascriptInterface
	public static boolean checkApkInstalled(Context context, String packName) {
		return DeviceManager.checkApkInstalled(context, packName);
	}
	
	/**
	 * 为获取广告创建需要的参数
	 */
	public static JSONObject createJsonOfRequestAdParameters(Context context, String slotId) {
		// putOpt skips null values, so any probe returning null leaves its key out. Each risky
		// probe has its own catch so one failure drops only that key; a failure in an unguarded
		// step reaches the outer catch and returns whatever was filled so far.
		JSONObject jo = new JSONObject();
		try {
			jo.putOpt(APPSID, DeviceManager.getAppId(context));
			jo.putOpt(APPSEC, DeviceManager.getAppSec(context));
			String chid = DeviceManager.getAppChannel(context);
			Logger.debug("debug1: chid = " + chid);
			jo.putOpt(CHID2, chid);
			jo.putOpt(APID, slotId);
			jo.putOpt(PACK, DeviceManager.getAppPackage(context));
			
			try {
				jo.putOpt(CS, DeviceManager.getCS(context));
			} catch (Exception e) {
				Logger.debug(e);
			}
			
			Size size = DeviceManager.getImageAdSize(context);
			jo.putOpt(W, size.width);
			jo.putOpt(H, size.height);
			jo.putOpt(WRAPPER, SdkInfo.wrapper);
			jo.putOpt(WRAPPER_VER, SdkInfo.wrapperVersion);
			jo.putOpt(N, SdkInfo.nValue);
			
			// If getMetrics throws, dm keeps the values of a freshly constructed DisplayMetrics
			// and DENSITY is written from those.
			DisplayMetrics dm = new DisplayMetrics();
			try {
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			} catch (Exception e) {
				Logger.debug(e);
			}
			
			jo.putOpt(DENSITY, dm.density);
			jo.putOpt(MODEL, DeviceManager.getPhoneModel());
			jo.putOpt(BRAND, DeviceManager.getPhoneOSBrand());
			jo.putOpt(OS, 1);
			jo.putOpt(BDR, DeviceManager.getPhoneOSBuildVersionSdk());
			Size screen = DeviceManager.getScreenSize(context);
			jo.putOpt(SW, screen.width);
			jo.putOpt(SH, screen.height);
			jo.putOpt(SN, DeviceManager.getDeviceId(context));
			
			try {
				jo.putOpt(ISP, DeviceManager.getNetworkOperator(context));
			} catch (Exception e) {
				Logger.debug(e);
			}
			
			
			try {
				jo.putOpt(IMSI, DeviceManager.getImsi(context));
			} catch (Exception e) {
				Logger.debug(e);
			}
			
			try {
				jo.putOpt(CELL, CommonUtil.toJsonString(DeviceManager.getCell(context)));
			} catch (Exception e) {
				Logger.debug(e);
			}
			
			try {
				jo.putOpt(WIFI, CommonUtil.toJsonString(DeviceManager.getWIFI(context)));
			} catch (Exception e) {
				Logger.debug(e);
			}
			
			try {
				jo.putOpt(GPS, CommonUtil.toJsonString(DeviceManager.getGPS(context)));
			} catch (Exception e) {
				Logger.debug(e);
			}
			
			// True only when the active network type string equals "wifi" exactly.
			jo.putOpt(SWI, "wifi".equals(DeviceManager.getActiveType(context)));
			jo.putOpt("prod", "wall");
			jo.putOpt(SDC, DeviceManager.getFreeAndTotalSpaceOfSdcard());
			jo.putOpt(USER, PointsService.getInstance().getUserId());
			jo.putOpt(MAC, DeviceManager.getLocalMacAddress(context));
			jo.putOpt(ANID, DeviceManager.getAndroidId(context));
			// Reads the static P_VERSION field from the proxy class through reflection;
			// setAccessible allows a private field. Any failure, including a missing class, field
			// or loader, only logs and leaves P_VER out.
			ClassLoader classLoader = OffersManager.getProxyLoader();
			try {
				String proxyClsName = CommonUtil.getProxyClassName();
				Class<?> proxyCls = classLoader.loadClass(proxyClsName);
				Field versionField = proxyCls.getDeclaredField("P_VERSION");
				versionField.setAccessible(true);
				jo.putOpt(P_VER, (String) versionField.get(null));
			} catch (Exception e) {
				Logger.error("proxy.OffersManager not exists, get proxy version failed");
			}
		} catch (Exception e) {
			Logger.debug(e);
		}
		
		return jo;
	}
	
	/**
	 * Returns "<dir>/<md5(url)>.apk" only when the download directory contains a '/' and that file
	 * exists, otherwise null; callers treat null as "no APK on disk", so they must pass the same
	 * stripped URL used to start the download.
	 */
	public static String externalFilePath (Context context, String url) {
		String filePath = null;
		if (DownloaderTask.getDirectory(context).contains("/")) {
			String key = CommonUtil.md5(url);
			filePath = DownloaderTask.getDirectory(context) + "/" + key + ".apk";
			File file = new File(filePath);
			if (file==null || !file.exists()) {
				filePath = null;
			}
		}
		return filePath;
	}
	
	@JavascriptInterface
	public void backPressed() {
		Logger.debugObjects("JsInterface", "backPressed");
		if (!embedded) {
			((Activity)context).finish();
		}
	}
	
	@JavascriptInterface
	public void cancelDownload(String callback, String json) {
		try {
			Logger.debugObjects("JsInterface", "cancelDownload");
			JSONObject jo = new JSONObject(json);
			String url = jo.getString("url");
			//过滤掉url中无关信息
			url = stripTrackingParams(url);
			
			// 程序重启后 JsInterface.downloaderTasks 会被清空，
			// getDLProgress 在任务不存在时会重新判断以前的状态。
			String key = CommonUtil.md5(url);
			// Any failure, including no task stored under the key, ends in the catch and reports
			// "false". Removing the entry makes later getDLProgress calls fall back to the
			// installed-package and APK-file checks.
			DownloaderTask task = JsInterface.downloaderTasks.get(key);
			task.cancel();
			JsInterface.downloaderTasks.remove(key);
			fireEvent(callback, "true");
		} catch (Exception e) {
			Logger.debug(e);
			fireEvent(callback, "false");
		}
	}
	
	@JavascriptInterface
	public void changeProgressStatus(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			boolean hasProgress = jo.getBoolean("hasProgress");
			progressFlag = hasProgress;
			
			if (!hasProgress) {
				if (!embedded) {
					if (jsLitener != null) {
						jsLitener.destroyWebView();
					}
				}
			}
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	/**
	 * Afterwards hasWatchBack returns false until the page calls watchBack again.
	 */
	protected void cleanWatchBack() {
		this.backWatchEvent = null;
	}
	
	/**
	 * Unlike fireResumeKey it posts even when no callback is registered; hasWatchBack tells
	 * whether one is.
	 */
	protected void fireBackKey() {
		Logger.debugObjects("JsInterface", "fireBackKey");
		try {
			fireEvent(this.backWatchEvent, "");	
		} catch (Exception e) {
			Logger.debug(e);
		}	
	}
	
	/**
	 * The post sits in finally, so a callback is always queued even if logging or escaping throws;
	 * a null argument is sent as an empty string.
	 */
	protected void fireEvent(final String callback, String arg1) {
		try {
			Logger.debugObjects("fireEvent", callback, arg1);
			if (arg1 == null) {
				arg1 = "";
			}
			arg1 = CommonUtil.escapeForScript(arg1);
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			getHandler().post(new FireEventTask(this, callback, arg1));
		}
	}
	
	protected void fireResumeKey() {
		Logger.debugObjects("JsInterface", "fireResumeKey");
		try {
			if (this.resumeWatchEvent != null) {
				fireEvent(this.resumeWatchEvent, "");	
			} 
		} catch (Exception e) {
			Logger.debug(e);
		}	
	}
	
	@JavascriptInterface
	public void getActiveType(final String callback) {
		// Answers with the active network type string from DeviceManager as-is.
		String s = DeviceManager.getActiveType(getContext());
		Logger.debugObjects("MobadsSdk.getActiveType", s);
		fireEvent(callback, s);
	}
	
	@JavascriptInterface
	public void getConfs(String callback) {
		JSONObject obj = new JSONObject();
		try {
			// If building the parameters throws, the empty object "{}" is still sent so the page's
			// callback runs.
			obj = createJsonOfRequestAdParameters(getContext(), adSlotId);
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			String s = obj.toString();
			Logger.debugObjects("MobadsSdk.getConfs", s);
			fireEvent(callback, s);
		}
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * 查询任务的下载/安装进度，并回调给 javascript
	 */
	@JavascriptInterface
	public void getDLProgress(String callback, String json) {
		// Progress codes set here: -100 nothing known, the task's download count while one exists,
		// 100 APK file on disk, 200 installed, 300 installed with points recorded or points not
		// checked. Example: status INSTALLED, po=5, package installed, no point record gives 200;
		// with a record, or with po=0, it gives 300. A parse error keeps -100 and pointAdded
		// false, and a reply is still sent.
		int progress = -100;
		boolean pointAdded = false;
		JSONObject jo = new JSONObject();
		try {
			JSONObject obj = new JSONObject(json);
			int type = obj.getInt("type");
			String url = obj.getString("url");
			//过滤掉url中无关信息
			url = stripTrackingParams(url);
			String status = obj.getString("status");
			int po = obj.getInt("po");

			if (type == TYPE_DOWNLOAD) {
				String packName = obj.getString("pk");

				if (status.equalsIgnoreCase(STATUS_NONE)) {
					Logger.debugObjects(TAG, "status is still " + STATUS_NONE);
				} else if (status.equalsIgnoreCase(STATUS_DOWNLOADING)) {
					String key = CommonUtil.md5(url);
					DownloaderTask task = JsInterface.downloaderTasks.get(key);
					// No live task, for example after a restart cleared the map: the installed
					// package, then the APK file, decide the result.
					if (task == null) {
						if (DeviceManager.checkApkInstalled(context, packName)) {
							progress = 200;
						} else {
							String filePath = externalFilePath(context, url);
							if (filePath == null) {
								progress = -100;
							} else {
								progress = 100;
							}
						}
					} else {
						progress = task.getDownloadCount();
						// A finished download whose package is already installed reports 200
						// rather than the raw count.
						if (progress >= 100 && DeviceManager.checkApkInstalled(context, packName)) {
							progress = 200;
						}
					}
				} else if (status.equalsIgnoreCase(STATUS_DOWNLOAD_FAILED)) {
					Logger.debugObjects(TAG, "status is download_failed");
				} else if (status.equalsIgnoreCase(STATUS_DOWNLOADED)) {
					if (checkApkInstalled(context, packName)) {
						progress = 200;
					} else {
						String filePath = externalFilePath(context, url);
						if (filePath != null) {
							progress = 100;
						} 
					}
				} else if (status.equalsIgnoreCase(STATUS_INSTALLED)) {
					if (po != 0) {// po=0 时不查询积分记录
						pointAdded = AppPointRecorder.hasPoint(context, packName);
					}

					if (checkApkInstalled(context, packName)) {
						if (!pointAdded && po != 0){
							progress = 200;
						} else {
							progress = 300;
						}
					} else {
						String filePath = externalFilePath(context, url);
						if (filePath != null) {
							progress = 100;
						} 
					}
				}
			}
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			try {
				jo.put("progress", progress);
				jo.put("pointAdded", pointAdded);
				jo.put("stop", false);
			} catch (JSONException e) {
				Logger.debug(e);
			}
			try {
				String s = jo.toString();
				fireEvent(callback, s);
			} catch (Exception e2) {
				Logger.debug(e2);
			}
		}
	}
	
	protected Handler getHandler() {
		return handler;
	}
	
	@JavascriptInterface
	public void getInstalled(String callback) {
		Logger.debugObjects("JsInterface", "getInstalled");
		JSONArray ja = new JSONArray();
		try {
			// Each non-system package becomes {"p": packageName, "s": last-modified time of its
			// source APK in milliseconds}. An exception partway still sends the entries collected
			// so far.
			List<PackageInfo> pkgList = getContext().getPackageManager().getInstalledPackages(0);
			for (int i = 0; i < pkgList.size(); i++) {
				PackageInfo info = pkgList.get(i);
				if (!isSystemApp(info)) {
					JSONObject jo = new JSONObject();
					jo.put("p", info.packageName);
					File file = new File(info.applicationInfo.sourceDir);
					jo.put("s", file.lastModified());
					ja.put(jo);
				} 
			}
		}catch(Exception e) {
			Logger.debug(e);
		} finally {
			fireEvent(callback, ja.toString());
		}
	}
	
	@JavascriptInterface
	public void getIsp(String callback) {
		String s = "";
		try {
			// A failing lookup sends an empty string.
			s = DeviceManager.getNetworkOperator(getContext());
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			Logger.debugObjects("MobadsSdk.getIsp", s);
			fireEvent(callback, s);
		}
	}
	
	@JavascriptInterface
	public boolean hasProgress() {
		return this.progressFlag;
	}
	
	protected boolean hasWatchBack() {
		return this.backWatchEvent != null;
	}
	
	@JavascriptInterface
	public void invoke(String plugin, final String callback, String funName, String func) {
        try {
        	Logger.debugObjects("invoke", plugin, funName, callback, func, " [now, this method is empty]");
        } catch (Exception e) {
            Logger.debug(e);
        } finally {
            fireEvent(callback, "");
        }
    }
	
	@JavascriptInterface
	public void nativeAjax(String url, int method, String postData, String headers, String callback) {
		Logger.debug("nativeAjax");
		// Each call starts its own thread, so the request does not block the JavaScript bridge
		// thread; nothing is returned to the page from this method itself.
		NativeAjaxThread thread = new NativeAjaxThread(this, url, method, postData, headers, callback);
		thread.start();
	}
	
	@JavascriptInterface
	public void onInited(boolean in) {
		Logger.debug("MobadsSdk.setInited" + in);
	}
	
	@JavascriptInterface
	public void onJsReady(String callback, String json) {
		try {
			JSONObject jo = new JSONObject(json);
			Logger.debugObjects(jo);
		} catch (JSONException e) {
			Logger.debug(e);
		} finally {
			fireEvent(callback, "");
		}
	}
	
	@JavascriptInterface
	public void onLoaded() {
		try {
			Logger.debugObjects(TAG, "onLoaded");
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	@JavascriptInterface
	public void onTaskStart(String callback, String json) {
		try {
			Logger.debugObjects(TAG, "onTaskStart", json);
			JSONObject obj = new JSONObject(json);
			int type = obj.getInt("type");
			String url = obj.getString("url");
			//过滤掉url中无关信息
			url = stripTrackingParams(url);
			String status = obj.getString("status");
			int position = obj.getInt("po");
			if (type == TYPE_DOWNLOAD) {
				String packName = obj.getString("pk");
				String name = null;
				// getString throws when the key is absent, which leaves name null.
				try {
					//name 是可能不存在的
					name = obj.getString("name");
				} catch(Exception e) {
					Logger.debugObjects(TAG, e);
				}
				
				if (name == null) {
					Logger.debugObjects(TAG, "no name in json");
					fireEvent(callback, "false");
				} else {
					// 文件已经下载好，直接安装
					boolean alreadyDownloaded = false;
					if (status.equalsIgnoreCase(STATUS_NONE) || status.equalsIgnoreCase(STATUS_DOWNLOAD_FAILED)) {
						if (status.equalsIgnoreCase(STATUS_DOWNLOAD_FAILED)) {
							// 下载失败的任务，文件也可能已经完整下载
						}
						
						String filePath = externalFilePath(context, url);
						if (filePath == null) {
							// 开始下载
							getHandler().post(new StartDownloadTask(this, url, name, packName, position, callback));
						} else {
							alreadyDownloaded = true;
						}
					} else if (status.equalsIgnoreCase(STATUS_DOWNLOADING)) {
					} else if (status.equalsIgnoreCase(STATUS_INSTALLED)) {
						try {
							OffersUtil.openAppAndGivePoints(context, packName, position);
			    			fireEvent(callback, "true");
			    			installedPacks.put(packName, "");
						} catch (Exception e){
							Logger.debugObjects(TAG, e);
							fireEvent(callback, "false");
						}
					} else if (status.equalsIgnoreCase(STATUS_DONE)) {
						OffersUtil.openApp(context, packName);
		    			fireEvent(callback, "true");
		    			installedPacks.put(packName, "");
					}
					
					// Reached for DOWNLOADED or for an APK found above; the file is checked again
					// because it may be gone by now.
					if (status.equalsIgnoreCase(STATUS_DOWNLOADED) || alreadyDownloaded) {
						String filePath = externalFilePath(context, url);
						if (filePath == null) {
							Logger.debugObjects(TAG, "downloaded file is not well");
							fireEvent(callback, "false");
						} else {
							try {
								OffersUtil.installApp(context, filePath);
								// Records package, URL and position with the install receiver so a
								// later install of this package can be matched back to this offer.
								InstallReceiver.getInstance(context).addPackMap(packName, url, position, "");
				    			fireEvent(callback, "true");
				    			installedPacks.put(packName, "");
							}catch(Exception e){
								fireEvent(callback, "false");
							}
						}
					} 
				}
			}
		} catch (Exception e) {
			Logger.debug(e);
			fireEvent(callback, "false");
		}
	}
	
	/**
	 * 入参： {"currencyName": "xxx金币"}
	 */
	@JavascriptInterface
	public void openPointMode(String json) {
		try {
			Logger.debugObjects(TAG, "openPointMode");
			JSONObject obj = new JSONObject(json);
			String currencyName = obj.getString("currencyName");
			// A missing currencyName throws before this call, so point mode is not opened and the
			// error is only logged.
			PointsService.getInstance().openPointMode(context, currencyName);
		} catch (Exception e) {
			Logger.debug(e);
		} 
	}
	
	@JavascriptInterface
	public void refreshUrl() {
		try {
			// The reload is posted to the handler rather than run on the JavaScript bridge thread,
			// because WebView methods have to be called on the thread that owns the view.
			getHandler().post(new Runnable() {
				public void run() {
					webView.reload();
				}
			});
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	@JavascriptInterface
	public void setAppTip(String text) {
		try {
			// The toast is shown from the handler's thread through ShowToastTask.
			getHandler().post(new ShowToastTask(this, text));
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	@JavascriptInterface
	public void setConfs(String data, String callback) {
		try {
			// The data is only logged; the callback still receives an empty string.
			Logger.debugObjects("setConfs", data);
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			fireEvent(callback, "");
		}
	}

	/**
	 * May be called with null, which turns off the destroy notification.
	 */
	public void setJsLitener(JSListener jsLitener) {
		this.jsLitener = jsLitener;
	}
	
	@JavascriptInterface
	public void setNetworkState() {
		try {
			// Failures are only logged; the page receives no result.
			OffersUtil.setNetworkState(context);
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	@JavascriptInterface
	public void updatePatch(int version, String message, String scope) {
		// Only logs version and message; scope is not used.
		Logger.debugObjects("MobadsSdk.updatePatch", version, message, " [now, this method is empty]");
	}
	
	/**
	 * @param event javascript 回调函数 functionName
	 */
	@JavascriptInterface
	public void watchBack(String event) {
		try {
			Logger.debugObjects(TAG, "watchBack");
			// A later call replaces the earlier callback name; fireBackKey invokes it with an
			// empty argument.
			this.backWatchEvent = event;
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	@JavascriptInterface
	public void watchResume(String event) {
		try {
			Logger.debugObjects(TAG, "watchResume");
			// A later call replaces the earlier callback name; fireResumeKey invokes it with an
			// empty argument only while it is non-null.
			this.resumeWatchEvent = event;
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
}
