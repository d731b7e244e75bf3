/*
 * Identity strings for the SDK: a name, two version forms, a type, and wrapper values. All are
 * compile-time constants.
 */
package com.baidu.mobads.appoffers.remote.util;

public final class SdkInfo {
	public static final String name = "android_wall";
	public static final String version = "4.0";
	public static final String VERSION = "4.0.0";
	public static final String type = "1";
	public static final String nValue = "1";
	public static final String wrapper = "android";
	public static final String wrapperVersion = "4.0";
}
