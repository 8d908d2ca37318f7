package com.gardevik.cp.common.http.download;

import java.io.File;

/**
 * Download events. DownloadRunnable may call these from an OkHttp worker thread, not the main
 * thread.
 */
public interface DownloadCallback {

    /**
     * 下载暂停
     * @param total
     * @param range
     */
    void onDownloadPause(long total,long range);
    /**
     * 成功回调
     * @param file 文件
     */
    void onDownloadSuccess(File file);

    /**
     * 下载中
     * @param progress
     */
    void onDownloading(int progress, long contentLength);

    /**
     * 下载失败
     * @param errorCode
     * @param e
     */
    void onDownloadFailed(int errorCode,Exception e);

    /**
     * Called once a 2xx reply arrives, before any bytes are written.
     */
    void onCanDownload();
}
