// Stand-in for the pull-to-refresh library's RefreshTime helper (custom swipe-menu fork of
// com.handmark.pulltorefresh), which can't be had. Keeps the last refresh time text in
// SharedPreferences.
package com.handmark.pulltorefresh.library.swipemenu.util;

import android.content.Context;
import android.content.SharedPreferences;

public class RefreshTime {

    private static final String PREFS_NAME = "pull_to_refresh_time";
    private static final String KEY_TIME = "refresh_time";

    private RefreshTime() {
    }

    /** The stored time text, or "" before the first refresh. */
    public static String getRefreshTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_TIME, "");
    }

    public static void setRefreshTime(Context context, String time) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_TIME, time).apply();
    }
}
