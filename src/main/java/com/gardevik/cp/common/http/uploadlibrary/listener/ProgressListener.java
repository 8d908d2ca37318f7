package com.gardevik.cp.common.http.uploadlibrary.listener;

/**
 * 进度回调接口
 */
public interface ProgressListener {
    /**
     *
     *  @param byteRead  当前读取字节数
     * @param contentLength 总字节数
     * @param done 是否完成
     */
    void onProgress(long byteRead, long contentLength, boolean done);
}
