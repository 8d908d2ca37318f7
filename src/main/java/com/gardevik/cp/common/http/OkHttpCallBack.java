/*
 * Moves request outcomes onto a Handler's thread: onFailure, onResponse and onNoWifi each post a
 * Message whose arg1 holds a status code, and handleMessage then dismisses the progress dialog and
 * calls the IOkHttpResponse. The no-argument Handler constructor binds to the creating thread's
 * Looper, so build this on the main thread for UI callbacks; a thread without a Looper makes
 * construction throw. On success, when a parent view was given, the view in its tag is detached
 * before the listener runs.
 */
package com.gardevik.cp.common.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.gardevik.cp.XieZhuApplication;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;

import java.io.IOException;

public class OkHttpCallBack extends Handler implements IOkHttpCallBack {
    /**
     * arg1 codes: -1 failure, 0 no Wi-Fi, 1 success; HttpResponseHandler tests the same -1.
     */
    public static final int HTTP_FAILED = -1;
    public static final int HTTP_NO_WIFI = 0;
    public static final int HTTP_RESPONSE_SUCCESS = 1;
    public static final int HTTP_RESPONSE_FAILED = 2;

    private IOkHttpResponse httpResponse;
    private Context context;
    private ViewGroup parentView;

    public OkHttpCallBack(Context context, IOkHttpResponse httpResponse) {
        this.context = context;
        this.httpResponse = httpResponse;
    }

    /**
     * The tag of objectRemoveView must be a View or null, or the cast in handleMessage throws
     * ClassCastException.
     */
    public OkHttpCallBack(ViewGroup objectRemoveView, Context context, IOkHttpResponse httpResponse) {
        this.context = context;
        this.httpResponse = httpResponse;
        this.parentView = objectRemoveView;
    }

    @Override
    public void onFailure(HttpRequest request, IOException e) {
        Message msg = new Message();
        msg.arg1 = HTTP_FAILED;
        // e must not be null; a null or empty message makes handleMessage show the generic failure
        // toast.
        msg.obj = e.getMessage();
        sendMessage(msg);
    }

    @Override
    public void onResponse(HttpResponseBody response) throws IOException {


        // A null response posts nothing, so neither the listener nor the dialog dismissal runs for
        // it.
        if (null == response) {
            return;
        }
        Message msg = new Message();
        LogMgr.d("get code http response==success");
        msg.arg1 = HTTP_RESPONSE_SUCCESS;
        msg.obj = response;


        sendMessage(msg);
    }

    @Override
    public void onNoWifi() {
        Message msg = new Message();
        msg.arg1 = HTTP_NO_WIFI;
        sendMessage(msg);

    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Runs before the null checks, so the dialog closes for every message, even without a
        // listener.
        ProgressUtil.dismissProgressDialog();
        if (msg == null) return;
        if (null == httpResponse) return;
        if (HTTP_FAILED == msg.arg1) {//失败

            if (null == msg.obj || TextUtils.isEmpty(msg.obj.toString())) {
                ToastUtils.show(XieZhuApplication.getInstance(), XieZhuApplication.getInstance().getResources().getString(R.string.net_failed));
            }
            httpResponse.onResponseFailed();
        }

        if (HTTP_RESPONSE_SUCCESS == msg.arg1) {
            Object obj = msg.obj;
            if (null != parentView) {
                View taggedView = (View) parentView.getTag();
                if (null != taggedView) {
                    ViewGroup parent = (ViewGroup) taggedView.getParent();
                    if (null != parent) {
                        parent.removeView(taggedView);
                    }
                }
            }

            // obj cannot be null here because onResponse returns early on null.
            LogMgr.d("response===" + obj.toString());
            if (null != obj && obj instanceof HttpResponseBody) {

                httpResponse.onResponseSuccess((HttpResponseBody) obj);
            } else {
                httpResponse.onResponseSuccess(null);
            }
        }

        // No Wi-Fi reports failure without a toast.
        if (msg.arg1 == HTTP_NO_WIFI) {
            httpResponse.onResponseFailed();
        }

    }

}
