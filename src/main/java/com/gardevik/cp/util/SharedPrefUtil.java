/*
 * Reads and writes single values in one private preference file, prefixing the key with the
 * account name when one is given. Reads go through getAll() and convert whatever type was stored
 * into the requested class, so a value stored as Integer or String can still be read as Long.
 * Writes pick the typed setter from the value's runtime class and commit synchronously.
 */
package com.gardevik.cp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存登录信息、用户设置等状态。
 * username 为 null 时是所有账号共用的值（如 username、password、token、loginTime、expires_in、naviChange），
 * 否则按账号各存一份（如 workspaceId、fullname、wifiOnly）。
 */
public class SharedPrefUtil {

    /** 与 UserService.deleteAllInfo（退出登录时清除 username、password）用同一个文件 */
    private static final String PREF_NAME = "gcp";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 实际存储用的键：按账号保存的值在键前加上 "用户名_"。
     */
    private static String buildKey(String username, String key) {
        // Example: user "u1" and key "wifiOnly" give "u1_wifiOnly", while a null user keeps
        // "wifiOnly" unchanged.
        return username == null ? key : username + "_" + key;
    }

    /**
     * 读取一个值，按 clazz 返回对应类型。
     * 未保存过时：String、Boolean 返回 null；Long、Integer、Float 返回 0（启动页直接拆箱 expires_in）。
     */
    public static Object getState(Context context, Class<?> clazz, String username, String key) {
        // Reading the raw map avoids the ClassCastException that typed getters throw when the
        // stored type differs.
        Object value = getPrefs(context).getAll().get(buildKey(username, key));
        if (clazz == Long.class) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            // Example: a stored String "3600" gives 3600L, and a stored Integer 3600 also gives
            // 3600L. A stored "abc" logs a warning and gives 0L.
            if (value instanceof String) {
                try {
                    return Long.parseLong((String) value);
                } catch (NumberFormatException e) {
                    LogMgr.w("SharedPrefUtil: " + key + " is not a long: " + value);
                }
            }
            return 0L;
        }
        if (clazz == Integer.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            if (value instanceof String) {
                try {
                    return Integer.parseInt((String) value);
                } catch (NumberFormatException e) {
                    LogMgr.w("SharedPrefUtil: " + key + " is not an int: " + value);
                }
            }
            return 0;
        }
        if (clazz == Float.class) {
            if (value instanceof Number) {
                return ((Number) value).floatValue();
            }
            if (value instanceof String) {
                try {
                    return Float.parseFloat((String) value);
                } catch (NumberFormatException e) {
                    LogMgr.w("SharedPrefUtil: " + key + " is not a float: " + value);
                }
            }
            return 0f;
        }
        // The numeric branches above return 0 even for a missing key; only the remaining classes
        // reach this null check.
        if (value == null) {
            return null;
        }
        if (clazz == String.class) {
            return value instanceof String ? value : String.valueOf(value);
        }
        if (clazz == Boolean.class) {
            // A non-Boolean value becomes true only when its text is "true", ignoring case, so
            // "yes" or 1 gives false.
            return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value));
        }
        // Any other class gets the stored object back unconverted.
        return value;
    }

    /**
     * 保存一个值；value 为 null 时删除该键。
     */
    public static void saveState(Context context, String username, String key, Object value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        String realKey = buildKey(username, key);
        if (value == null) {
            editor.remove(realKey);
        } else if (value instanceof String) {
            editor.putString(realKey, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(realKey, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(realKey, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(realKey, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(realKey, (Float) value);
        } else {
            // Other types are stored as text: a Double 1.5 becomes "1.5", which getState can still
            // parse back as Float 1.5f.
            editor.putString(realKey, String.valueOf(value));
        }
        // commit() writes to disk before returning, blocking the calling thread.
        editor.commit();
    }

    /**
     * 删除一个所有账号共用的值（如退出登录时的 loginTime）。
     */
    public static void remove(Context context, String key) {
        // The key is used without an account prefix, so values saved per account are left
        // untouched.
        getPrefs(context).edit().remove(key).commit();
    }
}
