/*
 * Answers connectivity questions from ConnectivityManager's active network, checks text against
 * fixed patterns for mobile, landline, email and name formats, and opens the dialer. Each format
 * check returns false for null or empty text and trims surrounding whitespace before matching.
 */
package com.gardevik.cp.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 网络状态判断，以及手机号、邮箱、姓名等输入格式校验。
 */
public class NetworkUtil {

    /** 手机号：1 开头的 11 位数字 */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /** 固定电话：区号（0 开头 3~4 位，可带 "-"）+ 7~8 位号码，可带分机号 */
    private static final Pattern TELEPHONE = Pattern.compile("^(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?$");

    /**
     * Email: letters, digits and ._%+- before the @, then one or more dot-separated labels of
     * letters, digits and hyphens, ending in a dot and a final part of at least two letters.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /** 姓名：1~20 个汉字、字母、数字或下划线 */
    private static final Pattern NAME = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9_]{1,20}$");

    /**
     * 是否有可用（已连接）的网络
     */
    public static boolean isAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 当前连接的网络是否为 WiFi
     */
    public static boolean isWifiNet(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A connected mobile network gives false here, even though isAvailable returns true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * 是否为手机号
     */
    public static boolean isMobile(String str) {
        return !TextUtils.isEmpty(str) && MOBILE.matcher(str.trim()).matches();
    }

    /**
     * 是否为电话号码：手机号或固定电话
     */
    public static boolean isPhone(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        String s = str.trim();
        // Example: "010-12345678" fails MOBILE but matches TELEPHONE as area code 010, a hyphen
        // and an eight-digit number starting with 1. "021-1234567-88" also matches, with extension
        // 88.
        return MOBILE.matcher(s).matches() || TELEPHONE.matcher(s).matches();
    }

    /**
     * 是否为邮箱地址
     */
    public static boolean isEmail(String str) {
        return !TextUtils.isEmpty(str) && EMAIL.matcher(str.trim()).matches();
    }

    /**
     * 姓名（昵称）是否合法
     */
    public static boolean isName(String str) {
        return !TextUtils.isEmpty(str) && NAME.matcher(str.trim()).matches();
    }

    /**
     * 打开拨号界面并填好号码，由用户确认拨出
     */
    public static void callPhone(Context context, String number) {
        if (context == null || TextUtils.isEmpty(number)) {
            return;
        }
        // ACTION_DIAL only fills in the number, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim()));
        // Starting an activity from a non-Activity context, such as the application context,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogMgr.e("NetworkUtil.callPhone: no dialer " + e.getMessage());
        }
    }
}
