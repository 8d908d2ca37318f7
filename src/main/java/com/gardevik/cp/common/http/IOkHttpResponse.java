/*
 * Listener that OkHttpCallBack calls from handleMessage on success, failure or no Wi-Fi.
 */
package com.gardevik.cp.common.http;

public interface IOkHttpResponse {


    void onResponseSuccess(HttpResponseBody resp);

    void onResponseFailed();

}
