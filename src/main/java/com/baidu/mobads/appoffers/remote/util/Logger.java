/*
 * Wraps android.util.Log under one tag, with a level gate. isLoggable passes only INFO and above,
 * so debug calls return -1 without logging, while info, warn and error calls reach Log. Each write
 * also goes through output, whose body is empty, and outputWithStack first renders any stack trace
 * to text.
 */
package com.baidu.mobads.appoffers.remote.util;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class Logger {
	
	public static int debug(String message)
	{
		// Always returns -1, since DEBUG is below the INFO threshold.
		if (!isLoggable(Log.DEBUG)) return -1;
		output("Mobads SDK", message);
		return Log.d("Mobads SDK", message);
	}

	public static int debug(String message, Throwable tr)
	{
		if (!isLoggable(Log.DEBUG)) return -1;
		outputWithStack("Mobads SDK",  message, tr);
		return Log.d("Mobads SDK", message, tr);
	}

	public static int debug(Throwable tr)
	{
		// Logs the throwable with an empty message.
		return debug("", tr);		
	}

	public static int debugObjects(Object... objs)
	{
		if (!isLoggable(Log.DEBUG)) return -1;
		return debug(joinObjects(objs));
	}

	private synchronized static void output(String tag, String message) {}


	private static void outputWithStack(String aLogLevel, String message,
			Throwable tr) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Renders the trace into sw, so it can be appended after the message.
		tr.printStackTrace(pw);
		output(aLogLevel, new StringBuilder(message)
				.append("\n").append(sw.toString()).toString());
		pw.close();
		try {
			sw.close();
		} catch (IOException e1) {
			Log.w("Log.debug", "", e1);
		}
	}

	public static boolean isLoggable(int level)
	{
		return isLoggable("Mobads SDK", level);
	}

	public static boolean isLoggable(String tag, int level)
	{
		// The tag is ignored and only the level is compared, so INFO, WARN, ERROR and ASSERT pass.
		return level >= Log.INFO;
	}

	public static int warn(String message)
	{
		if (!isLoggable(Log.WARN)) return -1;
		output("Mobads SDK", message);
		return Log.w("Mobads SDK", message);
	}

	public static int warn(Throwable tr)
	{
		if (!isLoggable(Log.WARN)) return -1;
		outputWithStack("Mobads SDK", "", tr);
		return Log.w("Mobads SDK", tr);
	}

	public static int error(String message, Throwable tr)
	{
		if (!isLoggable(Log.ERROR)) return -1;
		outputWithStack("Mobads SDK", message, tr);
		return Log.e("Mobads SDK", message, tr);
	}

	public static int error(Throwable tr)
	{
		return error("", tr);
	}

	public static int errorObjects(Object... objs)
	{
		if (!isLoggable(Log.ERROR)) return -1;
		// The joined text goes through error(String), which checks the level again.
		return error(joinObjects(objs));
	}

	public static int error(String message)
	{
		if (!isLoggable(Log.ERROR)) return -1;
		output("Mobads SDK", message);
		return Log.e("Mobads SDK", message);
	}

	public static int infoObjects(Object... objs)
	{
		if (!isLoggable(Log.INFO)) return -1;
		return info(joinObjects(objs));
	}

	public static int info(String message)
	{
		if (!isLoggable(Log.INFO)) return -1;
		
		output("Mobads SDK", message);
		return Log.i("Mobads SDK", message);
	}

	private static String joinObjects(Object[] objs) {
		StringBuilder sb = new StringBuilder();
		// Each object is appended through String.valueOf, so null becomes "null", and a space
		// follows every item, including the last.
		for(Object s : objs) sb.append(s).append(' ');
		return sb.toString();
	}
}
