// Stand-in for the Umeng push SDK's UmengBaseIntentService (com.umeng.message), which can't be used
// here. The SDK starts the app's subclass for each push message and hands it to onMessage(Context,
// Intent), the whole message as JSON in the "body" extra. Here a started service does the same: each
// start with a "body" extra is one message, given to onMessage on the main thread; no push
// connection is made.
package com.umeng.message;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class UmengBaseIntentService extends Service {

    public UmengBaseIntentService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra("body") != null) {
            onMessage(this, intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** One push message; the subclass reads the "body" extra. */
    protected void onMessage(Context context, Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
