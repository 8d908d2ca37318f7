/*
 * Starts downloads and shares one lazily built thread pool among them. getInstance creates the
 * single dispatcher with double-checked locking on a volatile field. executorService builds the
 * pool on its first call while holding the instance lock. Both startDownload overloads construct a
 * DownloadTask and call its start method from the caller's thread. Only the single-thread overload
 * records the task in runningTasks, which recyclerTask later shrinks. runningTasks is touched only
 * under the dispatcher's lock.
 */
package com.gardevik.cp.common.http.download;

import com.gardevik.cp.util.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载调度（单例）：为每个下载建一个 DownloadTask 并启动，任务的 DownloadRunnable 在共用线程池里执行。
 * 单线程下载的任务完成后由 DownloadTask 调 recyclerTask 移出运行队列。
 */
public class DownloadDispatcher {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /** 线程池大小：3 到 5 个 */
    private static final int THREAD_SIZE = Math.max(3, Math.min(CPU_COUNT - 1, 5));

    private static volatile DownloadDispatcher sDispatcher;

    private ExecutorService mExecutorService;

    /** 正在下载的任务 */
    private final List<DownloadTask> runningTasks = new ArrayList<>();

    private DownloadDispatcher() {
    }

    public static DownloadDispatcher getInstance() {
        if (sDispatcher == null) {
            synchronized (DownloadDispatcher.class) {
                if (sDispatcher == null) {
                    sDispatcher = new DownloadDispatcher();
                }
            }
        }
        return sDispatcher;
    }

    /**
     * 下载线程池。DownloadRunnable 在这里发出请求，文件内容在 OkHttp 的线程里读写，
     * 所以线程很快空闲；空闲 30 秒的线程会退出。
     */
    public synchronized ExecutorService executorService() {
        if (mExecutorService == null) {
            // Core and maximum size are equal and the queue is unbounded, so extra runnables wait
            // in the queue instead of adding threads.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(THREAD_SIZE, THREAD_SIZE, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "DownloadThread #" + mCount.getAndIncrement());
                    // Daemon threads do not keep the process alive just for a queued download.
                    thread.setDaemon(true);
                    return thread;
                }
            });
            // Without this, core threads never time out. With core size equal to max size, the
            // 30-second keep-alive would then have no effect.
            executor.allowCoreThreadTimeOut(true);
            mExecutorService = executor;
        }
        return mExecutorService;
    }

    /**
     * 单线程下载 url 到 destFileDir/name，结果回调 callback
     */
    public void startDownload(String name, String destFileDir, String url, DownloadCallback callback) {
        DownloadTask task = new DownloadTask(name, destFileDir, url, callback);
        synchronized (this) {
            // The task is added before it starts, so one that finishes quickly and calls
            // recyclerTask finds itself in the list.
            runningTasks.add(task);
        }
        task.singleThreadDownload();
    }

    /**
     * 下载 url 到 destFileDir/name；isUnzip 为 true 时下载成功后解压到 unzipPath，
     * 解压进度回调 unzipProgress。这种任务不会调 recyclerTask，所以不放入运行队列。
     */
    public void startDownload(String name, String destFileDir, String url, long start, String unzipPath,
                              boolean isUnzip, FileUtil.UnzipProgress unzipProgress, DownloadCallback callback) {
        DownloadTask task = new DownloadTask(name, destFileDir, url, start, unzipPath, isUnzip, callback, unzipProgress);
        task.downloadFile();
    }

    /**
     * 任务下载完成，移出运行队列
     */
    public synchronized void recyclerTask(DownloadTask task) {
        // Removing a task that is not in the list does nothing.
        runningTasks.remove(task);
    }
}
