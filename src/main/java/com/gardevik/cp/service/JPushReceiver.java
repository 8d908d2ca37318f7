/*
 * Declares a broadcast receiver whose onReceive does nothing, so every delivered intent is
 * ignored; printBundle always returns an empty string.
 */
package com.gardevik.cp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class JPushReceiver extends BroadcastReceiver
{

    private static final String TAG = "JPush";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        
    }
    
    private static String printBundle(Bundle bundle)
    {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }
    
}
