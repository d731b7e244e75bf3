/*
 * Plain holder for a package registered for an install offer, with its package name, a curl
 * address that CurlTask requests, a URL, a point count and an install listener. Setters do no
 * validation; point defaults to 0 and the other fields to null.
 */
package com.baidu.mobads.appoffers.remote;

public class RegistedPack {

  	private String packageName;
	private String curl;
	private String url;
	private int point;
	private AppInstallListener appInstallListener;
	
	public interface AppInstallListener {
		 public void onInstalled();
	}
	
	public AppInstallListener getAppInstallListener() {
		return appInstallListener;
	}

	public String getCurl() {
		return curl;
	}

 

	public String getPackageName() {
		return packageName;
	}
 

	public int getPoint() {
		return point;
	}

 
	public String getUrl() {
		return url;
	}

	public void setAppInstallListener(AppInstallListener appInstallListener) {
		this.appInstallListener = appInstallListener;
	}

	public void setCurl(String curl) {
		this.curl = curl;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setPoint(int point) {
		this.point = point;
	}
 

	public void setUrl(String url) {
		this.url = url;
	}

}
