package com.gardevik.cp.common.http;

import java.io.IOException;

/**
 * OkHttpCallBack and OkHttpCallBackErrorMsg implement this by turning each callback into a Handler
 * message.
 */
public interface IOkHttpCallBack {
    /**
     * 请求失败
     *
     * @param request
     * @param e
     */
    void onFailure(HttpRequest request, IOException e);

    /**
     * 请求成功
     *
     * @param response
     */
    void onResponse(HttpResponseBody response) throws IOException;

    /**
     * 未连接wifi
     */
    void onNoWifi();
}
