/*
 * Wraps android.util.Log so each message starts with the line number of the code that logged it.
 * Every public method reads the current thread's stack, treats the frame at index 3 as the caller,
 * and passes that frame to getDefaultTag for a tag and to getLogInfo for the line prefix. The
 * one-argument forms always use the tag taken from the file name; the two-argument forms take a
 * tag from the caller.
 */
package com.gardevik.cp.util;

import android.text.TextUtils;
import android.util.Log;

public class LogMgr {

	public static final String SEPARATOR = ",";
	private static final int VERBOSE = 5;
	private static final int DEBUG = 4;
	private static final int INFO = 3;
	private static final int WARN = 2;
	private static final int ERROR = 1;

	public static void v(String message) {
		// index 3 is the frame of the method that called the logger
		final StackTraceElement[] elements = Thread.currentThread()
				.getStackTrace();
		// The fixed index only works because each public method calls getStackTrace itself.
		// Routing these calls through a shared helper would add a frame, and the helper would be
		// tagged instead of the caller.
		final StackTraceElement element = elements[3];
		Log.v(getDefaultTag(element), getLogInfo(element) + message);
	}

	public static void v(String tag, String message) {
		final StackTraceElement[] elements = Thread.currentThread()
				.getStackTrace();
		final StackTraceElement element = elements[3];
		// The fixed prefix is added before the emptiness test, so even a null or empty tag becomes
		// a non-empty string, and that string is what gets logged.
		tag = "SuiWoo-" + tag;
		Log.v(TextUtils.isEmpty(tag) ? getDefaultTag(element) : tag,
				getLogInfo(element) + message);
	}

	public static void d(String message) {
		final StackTraceElement[] elements = Thread.currentThread()
				.getStackTrace();
		final StackTraceElement element = elements[3];
		Log.d(getDefaultTag(element), getLogInfo(element) + message);
	}

	public static void d(String tag, String message) {
		final StackTraceElement[] elements = Thread.currentThread()
				.getStackTrace();
		final StackTraceElement element = elements[3];
		tag = "SuiWoo-" + tag;
		Log.d(TextUtils.isEmpty(tag) ? getDefaultTag(element) : tag,
				getLogInfo(element) + message);
	}

	public static void i(String message) {
		final StackTraceElement[] elements = Thread.currentThread()
				.getStackTrace();
		final StackTraceElement element = elements[3];
		Log.i(getDefaultTag(element), getLogInfo(element) + message);
	}

	public static void i(String tag, String message) {
		final StackTraceElement[] elements = Thread.currentThread()
				.getStackTrace();
		final StackTraceElement element = elements[3];
		tag = "SuiWoo-" + tag;
		Log.i(TextUtils.isEmpty(tag) ? getDefaultTag(element) : tag,
				getLogInfo(element) + message);
	}

	public static void w(String message) {
		final StackTraceElement[] elements = Thread.currentThread()
				.getStackTrace();
		final StackTraceElement element = elements[3];
		Log.w(getDefaultTag(element), getLogInfo(element) + message);
	}

	public static void w(String tag, String message) {
		final StackTraceElement[] elements = Thread.currentThread()
				.getStackTrace();
		final StackTraceElement element = elements[3];
		tag = "SuiWoo-" + tag;
		Log.w(TextUtils.isEmpty(tag) ? getDefaultTag(element) : tag,
				getLogInfo(element) + message);
	}

	public static void e(String message) {
		final StackTraceElement[] elements = Thread.currentThread()
				.getStackTrace();
		final StackTraceElement element = elements[3];
		Log.e(getDefaultTag(element), getLogInfo(element) + message);
	}

	public static void e(String tag, String message) {
		final StackTraceElement[] elements = Thread.currentThread()
				.getStackTrace();
		final StackTraceElement element = elements[3];
		// Unlike the other two-argument methods, this one uses the tag without a prefix. A null or
		// empty tag falls back to the tag taken from the caller's file name.
		Log.e(TextUtils.isEmpty(tag) ? getDefaultTag(element) : tag,
				getLogInfo(element) + message);
	}

	public static String getDefaultTag(StackTraceElement element) {
		String fileName = element.getFileName();
		// Keeps only the text before the first dot of the source file name, so "MainActivity.java"
		// gives "-MainActivity".
		fileName = "-" + fileName.split("\\.")[0];
		return fileName;
	}

	public static String getLogInfo(StackTraceElement element) {
		String method = element.getMethodName();
		String line = "lineNumber =" + element.getLineNumber() ;
		return "[ " + line + " ] ";
	}

}
