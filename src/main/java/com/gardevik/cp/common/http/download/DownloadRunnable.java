/*
 * Performs one HTTP GET through OkHttp and streams the body into name inside destFileDir,
 * reporting through a DownloadCallback. run only builds the request and enqueues it, so it returns
 * at once and all reading, writing and callbacks happen later on an OkHttp worker thread. The
 * first constructor makes a ranged part writer for DownloadTask.init, the second adds unzipping
 * after success, and the third fetches the whole file. stop sets a volatile flag that the copy
 * loop checks before each chunk.
 */
package com.gardevik.cp.common.http.download;

import android.text.TextUtils;

import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.common.realm.RealmHelper;
import com.gardevik.cp.util.FileUtil;
import com.gardevik.cp.util.LogMgr;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.realm.RealmObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRunnable implements Runnable {

    private DownloadCallback downloadCallback;
    private static final String TAG = "DownloadRunnable";

    private String url;
    private String name;
    private String destFileDir;
    private long start,end;

    private int threadId;
    private long mCurrentLength;

    private RealmObject realmObject;
    private RealmHelper mRealmHleper;
    private String unzipPath;
    private boolean isUnzip;
    private FileUtil.UnzipProgress unzipProgress;
    private long mProgress;
    private static final int STATUS_DOWNLOADING = 1;
    private static final int STATUS_STOP = 2;
    /**
     * Set by stop() and checked by the download loop.
     */
    private volatile int mStatus = STATUS_DOWNLOADING;

    /**
     * currentLength is the whole file's length, not bytes already done: it decides whether a Range
     * header is sent and becomes the file's size for a 206 reply; start and end are inclusive byte
     * offsets.
     */
    public DownloadRunnable(String name,String destFileDir, String url,long currentLength, int threadId, long start, long end,DownloadCallback callback) {
        this.name = name;
        this.url = url;
        this.destFileDir = destFileDir;
        this.mCurrentLength = currentLength;
        this.threadId = threadId;
        this.start = start;
        this.end = end;
        this.downloadCallback = callback;
    }

    public DownloadRunnable(String name,String destFileDir, String url,long start,String unzipPath,boolean isUnzip,FileUtil.UnzipProgress unzipProgress,DownloadCallback callback) {
        this.name = name;
        this.url = url;
        this.start = start;
        this.destFileDir = destFileDir;
        this.downloadCallback = callback;
        this.unzipPath = unzipPath;
        this.isUnzip = isUnzip;
        this.unzipProgress = unzipProgress;
        this.mRealmHleper = new RealmHelper();
    }

    public DownloadRunnable(String name,String destFileDir, String url,DownloadCallback callback) {
        this.name = name;
        this.url = url;
        this.destFileDir = destFileDir;
        this.downloadCallback = callback;
    }
    @Override
    public void run() {

        // An empty or null url ends run without any callback.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // A ranged runnable (DownloadTask.init) asks for its own start..end part only.
        Request request = mCurrentLength > 0
                ? new Request.Builder().url(UrlConfig.redirect(url)).addHeader("Range", "bytes=" + start + "-" + end).build()
                : new Request.Builder().url(UrlConfig.redirect(url)).build();
        // A new client per run; enqueue hands the call to OkHttp's threads, so the executor thread
        // that ran this is freed right away.
        getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (downloadCallback != null) {
                    // -1 marks a transport failure such as no connection or a timeout, while 0
                    // below marks a server reply outside 2xx.
                    downloadCallback.onDownloadFailed(-1,e);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {

                if (response == null) {
                    return;
                }
                if (HttpURLConnection.HTTP_OK <= response.code()&&response.code()< HttpURLConnection.HTTP_MULT_CHOICE){//返回码为2xx时可下载
                    if (downloadCallback != null) {
                        // Called before any file is touched, so the caller learns the request was
                        // accepted even if writing later fails.
                        downloadCallback.onCanDownload();
                    }

                    File file = new File(destFileDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    File destFile = new File(file, name);
                    byte[] buffer = new byte[2048];
                    InputStream input = null;
                    FileOutputStream output = null;
                    RandomAccessFile part = null;
                    try {
                        // For a 206 this is the length of this part only, e.g. 333 for bytes
                        // 333-665, so progress below is per part; OkHttp gives -1 when the length
                        // is unknown.
                        long contentLength = response.body().contentLength();
                        long total = 0;//已下载的文件大小
                        input = response.body().byteStream();
                        // A part (206) is written in place from its start into a file of the whole
                        // length, keeping the other parts. Otherwise any existing file is truncated
                        // and written from byte 0.
                        if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                            part = new RandomAccessFile(destFile, "rw");
                            // Setting the full length lets parts finish in any order, and the
                            // stream opened on the same descriptor shares its position, so after
                            // seek(333) the first write lands at byte 333.
                            part.setLength(mCurrentLength);
                            part.seek(start);
                            output = new FileOutputStream(part.getFD());
                        } else {
                            output = new FileOutputStream(destFile);
                        }
                        int len;
                        int lastProgress = 0;
                        while ((len = input.read(buffer)) != -1) {
                            if (mStatus == STATUS_STOP) {
                                // Returning here still runs the finally block, so streams are
                                // closed, but the file is left partly written.
                                return;
                            }
                            total += (long) len;
                            output.write(buffer, 0, len);
                            // Integer percent of this response, e.g. 100 of 333 bytes gives 30;
                            // with an unknown length it stays at lastProgress, 0, so onDownloading
                            // is never called.
                            int curProgress = contentLength > 0 ? (int) (total * 1.0f / contentLength * 100) : lastProgress;
                            //进度变化时才回调
                            if (downloadCallback != null && lastProgress != curProgress) {
                                downloadCallback.onDownloading(curProgress, contentLength);
                            }
                            lastProgress = curProgress;
                        }
                        output.flush();
                        LogMgr.e("progressprogress==onDownloadSuccess==="+DownloadRunnable.this.name);
                        if (downloadCallback != null) {
                            downloadCallback.onDownloadSuccess(destFile);
                            // Unzip runs on this same thread after onDownloadSuccess has returned,
                            // and only when a callback was given.
                            if (isUnzip && !TextUtils.isEmpty(unzipPath)) {
                                FileUtil.upZipFile(destFile, unzipPath, unzipProgress);
                            }
                        }
                    } catch (IOException e) {
                        if (downloadCallback != null) {
                            downloadCallback.onDownloadFailed(-1,e);
                        }
                    } finally {
                        try {
                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                        } catch (IOException e) {
                            // 关闭失败时忽略
                        }
                        close(part);
                    }
                }else {
                    if (downloadCallback != null) {
                        String errMsg = "下载失败";
                        // The body is read only to pick the message: a JSON object with a message
                        // key gives 没有操作权限, while an empty body, a non-JSON body (its
                        // JSONException is printed) or JSON without that key leaves 下载失败.
                        String errString = response.body().string();
                        if (!TextUtils.isEmpty(errString)){
                            try {
                                JSONObject jsonObject = new JSONObject(errString);
                                if (jsonObject.has("message")){
                                    errMsg = "没有操作权限";
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        downloadCallback.onDownloadFailed(0,new IOException(errMsg));
                    }
                }
            }
        });
    }

    public void stop() {
        // Only the copy loop reads this, so stopping before the reply arrives does not cancel the
        // request; the loop then returns on its first chunk.
        mStatus = STATUS_STOP;
    }
    /**
     * Null-tolerant close that prints and swallows IOException, so cleanup cannot replace the
     * outcome already reported.
     */
    public void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public OkHttpClient getOkHttpClient() {
        // Each call builds a fresh client with 60-second connect, read and write timeouts and
        // retry on connection failure, so client settings are not shared between calls.
        OkHttpClient okHttpClient = new OkHttpClient();
        // 设置连接超时时间
        okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);//设置连接超时时间
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);//设置读取超时时间
        okHttpClient.setWriteTimeout(60, TimeUnit.SECONDS);//设置写的超时时间
        okHttpClient.setRetryOnConnectionFailure(true);//设置连接失败重试
        return okHttpClient;
    }

    /**
     * Returns the call without running it; the caller chooses enqueue or execute.
     */
    public Call asyncCall(String url) {//异步
        Request request = new Request.Builder().url(UrlConfig.redirect(url)).build();
        return getOkHttpClient().newCall(request);
    }

    /**
     * execute blocks the calling thread until the reply arrives, so it must run off Android's main
     * thread; the Range end is inclusive, so bytes=0-332 asks for 333 bytes.
     */
    public Response syncResponse(String url, long start, long end) throws IOException {
        Request request = new Request.Builder().url(UrlConfig.redirect(url)).addHeader("Range", "bytes=" + start + "-" + end).build();
        return getOkHttpClient().newCall(request).execute();
    }

    public Response syncResponse(String url) throws IOException {
        Request request = new Request.Builder().url(UrlConfig.redirect(url)).build();
        return getOkHttpClient().newCall(request).execute();
    }
}
