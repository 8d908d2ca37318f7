// Stand-in for the Umeng push SDK's PushAgent (com.umeng.message), which can't be used here.
// Only the members the app calls; there is no push service, so onAppStart does nothing.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    /** Called by each activity when it is created; no push statistics are sent. */
    public void onAppStart() {
    }
}
