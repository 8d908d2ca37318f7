package com.gardevik.cp.util;

import android.content.Context;
import android.util.Log;

/** 
 * 日志类
 */

public class LogUtil {

	/**
	 * Always true, so both methods always log.
	 */
	private static final boolean DEBUG = true;
	/** 
	 * @param tag
	 * @param msg
	 */

	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, msg);
		}
	}

	/** 
	 * @param context
	 * @param msg
	 */

	public static void e(Context context,String msg) {
		if (DEBUG) {
			// The tag is the context's simple class name.
			Log.e(context.getClass().getSimpleName(), msg);
		}
	}

}
