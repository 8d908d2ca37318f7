/*
 * Formats millisecond times and parses date text into milliseconds, creating a fresh
 * SimpleDateFormat on every call so no formatter is shared between threads.
 */
package com.gardevik.cp.util;

import android.text.TextUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化与解析
 */
public class DateUtil {

	/**
	 * 毫秒时间按 format 格式化，例如 getDateString(t, "yyyy-MM-dd HH:mm")
	 */
	public static String getDateString(long time, String format) {
		return new SimpleDateFormat(format, Locale.CHINA).format(new Date(time));
	}

	/**
	 * 列表中显示的时间，毫秒时间按 format 格式化
	 */
	public static String formatTime(long time, String format) {
		return getDateString(time, format);
	}

	/**
	 * 按 format 解析日期文本(例如界面上显示的 "2017年-03月-05日")，返回毫秒时间；解析不了时为 0
	 */
	public static long getDataLong(String dateStr, String format) {
		if (TextUtils.isEmpty(dateStr) || TextUtils.isEmpty(format)) {
			return 0;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
		// This ParsePosition form returns null instead of throwing. It stops once the pattern is
		// matched, so with "yyyy-MM-dd" the text "2017-03-05xyz" still gives that day.
		Date date = sdf.parse(dateStr.trim(), new ParsePosition(0));
		return date == null ? 0 : date.getTime();
	}
}
