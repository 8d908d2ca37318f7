/*
 * Keeps a process-wide registry of live objects keyed by string, plus helpers that install an APK
 * through the system installer. putObject, getObject and remove all act on one static synchronized
 * map, so any thread may call them, but a get followed by a put is not one atomic step. For
 * installing, callers can check hasInstallPermission, ask through requestInstallPermission (whose
 * answer arrives in the activity's onActivityResult), then call installApk.
 */
package com.gardevik.cp.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 按名字登记仍存活的对象（MainTabActivity、DocumentFragment、各 Dao 等），供其它界面和服务取用；
 * 登记者在销毁时 remove。另含安装 APK 的辅助方法。
 */
public class ActivityManagerUtil {

    /**
     * Each call on the wrapped map locks the map itself. A value stays strongly referenced until
     * it is removed or replaced.
     */
    private static final Map<String, Object> sObjects =
            Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * 登记对象，同名的旧对象被替换
     */
    public static void putObject(String key, Object value) {
        sObjects.put(key, value);
    }

    /**
     * 取登记的对象，没有时返回 null
     */
    public static Object getObject(String key) {
        return sObjects.get(key);
    }

    /**
     * 取消登记
     */
    public static void remove(String key) {
        sObjects.remove(key);
    }

    /**
     * 是否允许本应用安装 APK（Android 8.0 起需用户在设置中授权）
     */
    public static boolean hasInstallPermission(Context context) {
        // Before Android 8.0 there is no per-app grant to check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /**
     * 打开“安装未知应用”授权页，结果回到 activity 的 onActivityResult(requestCode)
     */
    public static void requestInstallPermission(Activity activity, int requestCode) {
        // Below Android 8.0 this settings page does not exist, so nothing is started and no result
        // reaches onActivityResult.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            LogMgr.e("ActivityManagerUtil.requestInstallPermission: " + e.getMessage());
        }
    }

    /**
     * 调起系统安装界面安装 apkFile
     */
    public static void installApk(Context context, File apkFile) {
        // A null or missing file returns silently, so callers receive no error.
        if (context == null || apkFile == null || !apkFile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because context may be an application or service context, and starting an
        // activity from those without a new task throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 7.0 起不能直接把 file:// 交给其它应用，经 FileProvider 授权读取
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        // This MIME type routes the intent to the system package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogMgr.e("ActivityManagerUtil.installApk: " + e.getMessage());
        }
    }
}
