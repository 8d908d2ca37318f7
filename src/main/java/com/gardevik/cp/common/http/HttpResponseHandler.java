/*
 * Base Handler whose handleMessage shows the network-failure toast when arg1 is -1; subclasses
 * that override it must call super to keep that toast.
 */
package com.gardevik.cp.common.http;

import android.os.Handler;
import android.os.Message;

import com.gardevik.cp.XieZhuApplication;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;

public abstract class HttpResponseHandler extends Handler {


    @Override
    public void handleMessage(Message msg) {
        if (msg == null) return;
        if (-1 == msg.arg1) {//失败
            ToastUtils.show(XieZhuApplication.getInstance(), XieZhuApplication.getInstance().getResources().getString(R.string.net_failed));
        }
    }


}
