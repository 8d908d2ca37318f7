/*
 * Wraps an existing OkHttp RequestBody in a ProgressRequestBody, so that upload progress for that
 * body is reported to the given ProgressListener.
 */
package com.gardevik.cp.common.http.uploadlibrary.helper;

import com.gardevik.cp.common.http.uploadlibrary.listener.ProgressListener;
import com.gardevik.cp.common.http.uploadlibrary.progress.ProgressRequestBody;
import com.squareup.okhttp.RequestBody;

/**
 * 根据RequestBody得到带进度回调的ProgressRequestBody
 */
public class ProgressHelper {
    /**
     * Builds a new wrapper on every call and caches nothing.
     */
    public static  ProgressRequestBody addProgressRequestListener(RequestBody requestBody,
            ProgressListener progressListener) {
        //包装完成
        return new ProgressRequestBody(requestBody, progressListener);

    }
}
