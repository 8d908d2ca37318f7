/*
 * Listener for OkHttpCallBackErrorMsg; onResponseFailed receives failure text, which may be null.
 */
package com.gardevik.cp.common.http;

public interface IOkHttpResponseErrorMsg {


    void onResponseSuccess(HttpResponseBody resp);

    void onResponseFailed(String errorMsg);

}
