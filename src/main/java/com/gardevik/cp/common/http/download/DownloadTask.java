/*
 * Starts one download on DownloadDispatcher's executor in one of three ways and relays
 * DownloadRunnable callbacks to the caller's DownloadCallback. init splits the file into
 * mThreadSize ranged parts and reports success only once every part has finished;
 * singleThreadDownload runs one unranged request; downloadFile runs one request that may unzip,
 * with the caller's callback passed straight through. Every runnable started is kept in
 * mDownloadRunnables so stopDownload can flag them all.
 */
package com.gardevik.cp.common.http.download;

import com.gardevik.cp.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask {

    private String url;
    private String name;
    private String destFileDir;

    private long start;

    private String unzipPath;
    private boolean isUnzip;
    private FileUtil.UnzipProgress unzipProgress;

    private int mThreadSize;
    private long mContentLength;//文件总大小
    private List<DownloadRunnable> mDownloadRunnables;
    private DownloadCallback mDownloadCallback;

    /**
     * Count of finished parts, raised under the task's lock because parts finish on separate
     * OkHttp threads; nothing in this class resets it.
     */
    private volatile int mSuccessNumber;
    private long mTotalProgress;

    private static final String TAG = "DownloadTask";

    public DownloadTask(String name,String destFileDir, String url, int threadSize, long contentLength, DownloadCallback callback) {
        this.name = name;
        this.destFileDir = destFileDir;
        this.url = url;
        this.mThreadSize = threadSize;
        this.mContentLength = contentLength;
        mDownloadRunnables = new ArrayList<>();
        mDownloadCallback = callback;
    }

    public DownloadTask(String name,String destFileDir, String url,DownloadCallback callback) {
        this.name = name;
        this.destFileDir = destFileDir;
        this.url = url;
        mDownloadRunnables = new ArrayList<>();
        mDownloadCallback = callback;
    }

    public DownloadTask(String name,String destFileDir, String url,long start,String unzipPath,boolean isUnzip,DownloadCallback callback,FileUtil.UnzipProgress unzipProgress) {
        this.name = name;
        this.destFileDir = destFileDir;
        this.url = url;
        mDownloadRunnables = new ArrayList<>();
        this.unzipPath = unzipPath;
        this.isUnzip = isUnzip;
        this.unzipProgress = unzipProgress;
        this.start = start;
        mDownloadCallback = callback;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Worked split for 1000 bytes and 3 threads: each gets 1000/3 = 333, giving 0-332, 333-665 and
     * 666-999, the last part taking the remainder. mContentLength must be positive for the parts
     * to send Range headers; with 0 each runnable fetches the whole file, and a thread count of 0
     * starts nothing.
     */
    public void init() {
        //均分法，计算真正的下载的每个线程范围 总共的大小 / 线程条数
        for (int threadId = 0; threadId < mThreadSize; threadId++) {
            long threadDownloadSize = mContentLength / mThreadSize;//平均下载文件大小
            long start = threadId * threadDownloadSize;//起始位置
            long end = 0;
            //最后一个
            if (threadId == mThreadSize - 1) {
                end = mContentLength - 1;
            } else {
                end = threadDownloadSize + start - 1;
            }
            final DownloadRunnable downloadRunnable = new DownloadRunnable(name,destFileDir, url,
                    this.mContentLength, threadId, start, end,new DownloadCallback() {
                @Override
                public void onDownloadPause(long total,long range) {
                    mDownloadCallback.onDownloadPause(total, range);
                }


                @Override
                public void onDownloadSuccess(File file) {
                    int successNumber;
                    synchronized (DownloadTask.this) {
                        successNumber = ++mSuccessNumber;
                    }
                    //判断各个线程是否下载完毕了
                    if (successNumber == mThreadSize) {
                        // All parts write into the same file, so the File from whichever part
                        // finishes last stands for the complete download.
                        mDownloadCallback.onDownloadSuccess(file);
                        DownloadDispatcher.getInstance().recyclerTask(DownloadTask.this);
                    }
                }

                @Override
                public void onDownloading(int progress, long contentLength) {
                    synchronized (DownloadTask.this) { // 防止并发
                        // progress is the calling part's own percent, not a total across parts, so
                        // the caller sees values from different parts interleaved.
                        mDownloadCallback.onDownloading(progress, contentLength);
                    }
                }

                // Each failing part reports on its own, so one task can yield several failures
                // while the other parts keep running.
                @Override
                public void onDownloadFailed(int status,Exception e) {
                    //如果是多线程下载失败，则走这里
                    mDownloadCallback.onDownloadFailed(status,e);
                }

                @Override
                public void onCanDownload() {
                    mDownloadCallback.onCanDownload();
                }

            });
            DownloadDispatcher.getInstance().executorService().execute(downloadRunnable);//开启线程下载
            mDownloadRunnables.add(downloadRunnable);//管理用户的所有任务
        }
    }

    /***单线程下载***/
    public void singleThreadDownload(){
            // No Range header is sent, so the whole body is written from byte 0; success is passed
            // on at once and the task handed to recyclerTask.
            final DownloadRunnable mDownloadRunnable = new DownloadRunnable(name,destFileDir, url,new DownloadCallback() {
            @Override
            public void onDownloadPause(long total,long range) {
                mDownloadCallback.onDownloadPause(total,range);
            }

            @Override
            public void onDownloadSuccess(File file) {
                mDownloadCallback.onDownloadSuccess(file);
                DownloadDispatcher.getInstance().recyclerTask(DownloadTask.this);
            }

            @Override
            public void onDownloading(int progress, long contentLength) {
                synchronized (DownloadTask.this) {//防止并发
                    mDownloadCallback.onDownloading(progress,contentLength);
                }
            }

            @Override
            public void onDownloadFailed(int status,Exception e) {
                mDownloadCallback.onDownloadFailed(status,e);
            }

            @Override
            public void onCanDownload() {

                mDownloadCallback.onCanDownload();
            }

        });
            DownloadDispatcher.getInstance().executorService().execute(mDownloadRunnable);//开启线程下载
            mDownloadRunnables.add(mDownloadRunnable);

    }

    public void downloadFile(){
        // mDownloadCallback goes to the runnable directly, without a wrapper, so nothing here
        // calls recyclerTask when this download completes.
        DownloadRunnable mDownloadRunnable = new DownloadRunnable(name,destFileDir, url,start,unzipPath,isUnzip,unzipProgress,mDownloadCallback);
        DownloadDispatcher.getInstance().executorService().execute(mDownloadRunnable);//开启线程下载
        mDownloadRunnables.add(mDownloadRunnable);
    }


    /**
     * Sets each runnable's stop flag; a download already reading stops at its next chunk, with no callback.
     */
    public void stopDownload() {
        // The list holds every runnable this task has started and is never cleared, so earlier
        // ones are flagged again too.
        for (DownloadRunnable downloadRunnable : mDownloadRunnables) {
            downloadRunnable.stop();
        }
    }
}
