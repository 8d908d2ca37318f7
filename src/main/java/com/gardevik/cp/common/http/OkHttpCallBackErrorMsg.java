/*
 * Same flow as OkHttpCallBack, but the listener is an IOkHttpResponseErrorMsg whose failure
 * callback gets text. Request callbacks post a Message with a status code in arg1; handleMessage
 * runs on the Looper thread that created this Handler, dismisses the progress dialog, detaches the
 * view tagged on the optional parent view after a success, and then calls the listener.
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

public class OkHttpCallBackErrorMsg extends Handler implements IOkHttpCallBack {
    public static final int HTTP_FAILED = -1;
    public static final int HTTP_NO_WIFI = 0;
    public static final int HTTP_RESPONSE_SUCCESS = 1;
    public static final int HTTP_RESPONSE_FAILED = 2;

    private IOkHttpResponseErrorMsg httpResponse;
    private Context context;
    private ViewGroup parentView;

    public OkHttpCallBackErrorMsg(Context context, IOkHttpResponseErrorMsg httpResponse) {
        this.context = context;
        this.httpResponse = httpResponse;
    }

    /**
     * The tag of objectRemoveView must be a View or null, otherwise handleMessage throws
     * ClassCastException on success.
     */
    public OkHttpCallBackErrorMsg(ViewGroup objectRemoveView, Context context, IOkHttpResponseErrorMsg httpResponse) {
        this.context = context;
        this.httpResponse = httpResponse;
        this.parentView = objectRemoveView;
    }

    @Override
    public void onFailure(HttpRequest request, IOException e) {
        Message msg = new Message();
        msg.arg1 = HTTP_FAILED;
        // The exception message becomes the failure text; if it is null or empty, the generic
        // toast appears as well.
        msg.obj = e.getMessage();
        sendMessage(msg);
    }

    @Override
    public void onResponse(HttpResponseBody response) throws IOException {


        // A null response posts no message, so the listener is never called for it.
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
        // Dismissed before any check, so every message closes the dialog.
        ProgressUtil.dismissProgressDialog();
        if (msg == null) return;
        if (null == httpResponse) return;
        if (HTTP_FAILED == msg.arg1) {//失败

            // A toast shows only when there is no exception text; either way the listener receives
            // that text, or null.
            if (null == msg.obj || TextUtils.isEmpty(msg.obj.toString())) {
                ToastUtils.show(XieZhuApplication.getInstance(), XieZhuApplication.getInstance().getResources().getString(R.string.net_failed));
            }
            httpResponse.onResponseFailed(null == msg.obj ? null : msg.obj.toString());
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

            // obj is non-null here since onResponse returns early on null.
            LogMgr.d("response===" + obj.toString());
            if (null != obj && obj instanceof HttpResponseBody) {

                httpResponse.onResponseSuccess((HttpResponseBody) obj);
            } else {
                httpResponse.onResponseSuccess(null);
            }
        }

        if (msg.arg1 == HTTP_NO_WIFI) {
            // No Wi-Fi passes a fixed Chinese literal meaning Wi-Fi is not connected, not a string
            // resource, and shows no toast.
            httpResponse.onResponseFailed("未连接Wifi");
        }

    }


}
