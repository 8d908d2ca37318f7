/*
 * Converts dp to pixels using the display density, and reads the screen size, OS release, device
 * model and locale language.
 */
package com.gardevik.cp.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 屏幕尺寸换算与系统信息
 */
public class SystemUtil {

    /**
     * dp 转为 px（四舍五入）
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds the result: density 2.75 and 10dp give 27.5 + 0.5 =
        // 28. Negative values round toward zero, so -10dp gives -27.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 屏幕宽度（px）
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * 屏幕高度（px）
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * 系统版本号，如 "9"
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 手机型号
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * 系统语言，如 "zh"
     */
    public static String getSystemLanguage() {
        // The language code comes from the process's default locale, such as "en" or "zh", without
        // any country part.
        return Locale.getDefault().getLanguage();
    }
}
