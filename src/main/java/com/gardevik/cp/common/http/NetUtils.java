/*
 * Reports whether the device has an active, available network, using the application instance's
 * ConnectivityManager.
 */
package com.gardevik.cp.common.http;

import android.content.Context;
import android.net.ConnectivityManager;

import com.gardevik.cp.XieZhuApplication;

public class NetUtils {

    public static boolean checkNetWork() {
        ConnectivityManager conn = (ConnectivityManager) XieZhuApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means no connection, so the result is false.
        if (conn.getActiveNetworkInfo() != null) {
            return conn.getActiveNetworkInfo().isAvailable();
        }
        return false;
    }

}
