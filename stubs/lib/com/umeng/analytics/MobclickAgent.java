// Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics), which can't be used
// here. Only the members the app calls; statistics are not collected, so every call does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }
}
