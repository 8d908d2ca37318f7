/*
 * Downloads one document to a local file with resume support, persisting progress in DocumentDao
 * keyed by urlstr. getDownloaderInfors must run first: it loads or creates the record and sets
 * complete. download starts a DownloadThread, which asks the server for the remaining byte range,
 * appends to the file, saves progress and posts messages to mHandler about every 1%. state and
 * generation together decide whether a thread keeps running: pause changes state, and a new
 * download bumps generation so an older thread stops at its next chunk.
 */
package com.gardevik.cp.bean;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.dao.DocumentDao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 传输列表里一个文档的断点续传下载。
 * 下载记录存在 DocumentDao 里，以下载地址 urlstr（不带 token 的 DOC_DOWNLOAD_URL）为键，
 * 记录已下载的大小、暂停和失败状态；文件写到 localfile，续传时用 Range 从已下载处接着下。
 * 进度通过 mHandler 发给界面：0 文件长度（"fileLen"），1 已下载的大小（"done"），5 下载失败。
 */
public class Downloader {

    private static final int INIT = 1;//未下载或已结束
    private static final int DOWNLOADING = 2;//下载中
    private static final int PAUSE = 3;//暂停

    private String fileId;
    private String urlstr;//下载地址，也是下载记录的键
    private String localfile;//本地保存路径
    private String fileName;
    private String extension;
    private int fileSize;

    private DocumentDao dao;
    private DownloadInfo info;//下载记录
    /**
     * Shared between the caller and the download thread, hence volatile; a thread only writes it
     * while its generation is current.
     */
    private volatile int complete;//已下载的大小
    private volatile int state = INIT;
    /**
     * Lets an old thread notice a newer one has started even if state flipped back to DOWNLOADING
     * in between.
     */
    private volatile int generation;//每次开始下载加 1，旧的下载线程据此停下

    /** 接收下载消息的 Handler，由界面设置 */
    public Handler mHandler;
    /** 是否处于暂停（用户暂停、断网或失败后） */
    public boolean isPause;

    /**
     * @param threadcount 下载线程数。DocumentDao 按地址只取一条下载记录，所以只用一个线程下载，调用方传 1
     */
    public Downloader(String fileId, String urlstr, String localfile, String fileName, int threadcount,
                      Context context, String extension, int fileSize) {
        this.fileId = fileId;
        this.urlstr = urlstr;
        this.localfile = localfile;
        this.fileName = fileName;
        this.extension = extension;
        this.fileSize = fileSize;
        this.dao = new DocumentDao(context);
    }

    /**
     * 读取下载记录；第一次下载时新建一条（已下载 0）。返回文件大小和已下载的大小
     */
    public LoadInfo getDownloaderInfors() {
        // isHasInfors 在没有这个地址的记录时返回 true
        if (dao.isHasInfors(urlstr)) {
            // A new record covers the whole file, from byte 0 to fileSize - 1, with nothing
            // downloaded.
            info = new DownloadInfo(0, 0, fileSize - 1, 0, urlstr, 0, fileId, fileName, fileSize, extension);
            dao.saveInfos(info);
            complete = 0;
            return new LoadInfo(fileSize, 0, urlstr);
        }
        info = dao.getInfos(urlstr);
        // If reading the saved record fails, it starts from zero with the size given to the
        // constructor.
        if (info == null) {
            complete = 0;
            return new LoadInfo(fileSize, 0, urlstr);
        }
        // The stored size replaces the constructor's, so a resume uses the size recorded when the
        // download began.
        fileSize = info.getFileSize();
        complete = info.getCompeleteSize();
        return new LoadInfo(fileSize, complete, urlstr);
    }

    /**
     * 开始（或接着）下载。需先调用 getDownloaderInfors；正在下载时不重复开始
     */
    public void download() {
        if (info == null) {
            return;
        }
        // The check and the state change happen under one lock, so two quick calls cannot both
        // start a thread.
        synchronized (this) {
            if (state == DOWNLOADING) {
                return;
            }
            state = DOWNLOADING;
            // Each start gets a new generation; the thread created below compares against it to
            // learn whether it has been replaced.
            generation++;
        }
        // Clears the saved pause flag as the download starts.
        dao.updateStatus(info.getThreadId(), urlstr, "false");
        new DownloadThread(info.getThreadId(), generation).start();
    }

    /**
     * 暂停后继续下载
     */
    public void resumeDownload() {
        isPause = false;
        download();
    }

    /**
     * 暂停：下载线程写完当前这块后停下，已下载的大小留在记录里
     */
    public void pause() {
        // Only flags the pause; the running thread sees it after writing its current chunk, saves
        // its progress and exits.
        state = PAUSE;
        isPause = true;
        if (info != null) {
            dao.updateStatus(info.getThreadId(), urlstr, "true");
        }
    }

    /**
     * 记录是否下载失败（"true" / "false"）
     */
    public void failure(String isFailure) {
        if (info != null) {
            dao.updateFailureStatus(info.getThreadId(), urlstr, isFailure);
        }
    }

    public boolean isdownloading() {
        return state == DOWNLOADING;
    }

    /**
     * 删除该地址的下载记录
     */
    public void delete(String urlstr) {
        dao.deleteByUrl(urlstr);
    }

    /**
     * 回到初始状态
     */
    public void reset() {
        // Changes only the state; the record and complete stay as they are.
        state = INIT;
    }

    /**
     * Nothing is sent while mHandler is null. Every message carries its int under the given key,
     * and only what 1 also carries a Holder in msg.obj.
     */
    private void sendMessage(int what, String key, int value) {
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(what);
        Bundle data = new Bundle();
        data.putInt(key, value);
        msg.setData(data);
        if (what == 1) {
            Holder holder = new Holder();
            holder.urlstr = urlstr;
            holder.progressValue = value;
            holder.max = fileSize;
            // The multiplication is done in long so large byte counts do not overflow: 250 of 1000
            // bytes gives 25; an unknown size of 0 reports 100.
            holder.progressCount = fileSize > 0 ? (int) (value * 100L / fileSize) : 100;
            holder.apkName = fileName;
            msg.obj = holder;
        }
        handler.sendMessage(msg);
    }

    /**
     * 下载线程：从已下载处请求剩余部分，边写文件边更新记录和进度
     */
    private class DownloadThread extends Thread {
        private int threadId;
        private int myGeneration;

        DownloadThread(int threadId, int generation) {
            this.threadId = threadId;
            this.myGeneration = generation;
        }

        /**
         * Keeps running only while not paused and not replaced by a newer start.
         */
        private boolean isRunning() {
            return state == DOWNLOADING && myGeneration == generation;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            InputStream is = null;
            RandomAccessFile raf = null;
            try {
                // Resumes from the byte count loaded or reached so far.
                int from = complete;
                // A record already at or past the full size reports completion without any network
                // request.
                if (fileSize > 0 && from >= fileSize) {
                    // 已经下载完
                    sendMessage(0, "fileLen", fileSize);
                    sendMessage(1, "done", fileSize);
                    if (isRunning()) {
                        state = INIT;
                    }
                    return;
                }
                URL url = new URL(UrlConfig.redirect(urlstr));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Authorization", "Bearer " + Constants.currentToken);
                // Example: with 400 bytes done of 1000 the header is "bytes=400-999"; with an
                // unknown size it is "bytes=400-", open-ended.
                connection.setRequestProperty("Range", "bytes=" + from + "-" + (fileSize > 0 ? String.valueOf(fileSize - 1) : ""));
                int code = connection.getResponseCode();
                // 200 means the whole body is coming, so writing restarts at byte 0; 206 means the
                // requested range; any other code fails the download.
                if (code == HttpURLConnection.HTTP_OK) {
                    // 服务器不支持续传，整个文件重新下载
                    from = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("download failed: " + code);
                }
                // When the size was unknown it is derived from the response, so 400 bytes done
                // plus a Content-Length of 600 gives 1000.
                if (fileSize <= 0 && connection.getContentLength() >= 0) {
                    fileSize = from + connection.getContentLength();
                }
                sendMessage(0, "fileLen", fileSize);

                File file = new File(localfile);
                if (file.getParentFile() != null && !file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                raf = new RandomAccessFile(file, "rw");
                // A full restart truncates the old file so leftover bytes past the new end cannot
                // remain.
                if (from == 0) {
                    raf.setLength(0);
                }
                raf.seek(from);
                is = connection.getInputStream();
                int done = from;//本线程已写到的位置
                // complete is set to the real start point, 0 after a 200 answer, but only if no
                // newer thread has started.
                synchronized (Downloader.this) {
                    if (myGeneration == generation) {
                        complete = from;
                    }
                }
                byte[] buffer = new byte[8192];
                // Example: a 5,000,000-byte file saves every 50,000 bytes; a 100,000-byte file
                // would give 1000, so the 8192-byte buffer size is used as the minimum.
                int step = Math.max(fileSize / 100, buffer.length);//大约每 1% 更新一次记录和进度
                int reported = from;
                int len;
                while ((len = is.read(buffer)) != -1) {
                    raf.write(buffer, 0, len);
                    done += len;
                    synchronized (Downloader.this) {
                        // A replaced thread stops at once without touching the record, which now
                        // belongs to the newer thread.
                        if (myGeneration != generation) {
                            // 已有新的下载线程接着下
                            return;
                        }
                        complete = done;
                    }
                    if (done - reported >= step) {
                        reported = done;
                        dao.updataInfos(threadId, done, urlstr);
                        sendMessage(1, "done", done);
                    }
                    // Checked after every chunk, so a pause takes effect within one buffer and the
                    // exact byte count is saved.
                    if (!isRunning()) {
                        // 暂停：保存已下载的大小后停下
                        dao.updataInfos(threadId, done, urlstr);
                        return;
                    }
                }
                // A stream that ends early with a known size is treated as an error, so the catch
                // below saves the progress and reports failure.
                if (fileSize > 0 && done < fileSize) {
                    throw new IOException("connection closed at " + done + "/" + fileSize);
                }
                dao.updataInfos(threadId, done, urlstr);
                // Only the current, unpaused thread returns state to INIT, so an old thread cannot
                // clear a newer download's state.
                if (isRunning()) {
                    state = INIT;
                }
                sendMessage(1, "done", done);
            } catch (IOException e) {
                e.printStackTrace();
                // A stale or paused thread fails silently; only the current one saves complete and
                // posts what 5 to the screen.
                if (isRunning()) {
                    dao.updataInfos(threadId, complete, urlstr);
                    state = INIT;
                    sendMessage(5, "done", complete);
                }
            } finally {
                // Closing is attempted even after an error, and the connection is released last.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (raf != null) {
                        raf.close();
                    }
                } catch (IOException e) {
                    // 关闭失败时忽略
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * 进度消息（what 1）附带的数据
     */
    public static class Holder {
        public String urlstr;//下载地址
        public int progressValue;//已下载的大小
        /**
         * Not set by the downloader; it stays 0 unless the screen fills it.
         */
        public int flag;//消息标识，下载器不设置
        public int max;//文件总大小
        public int progressCount;//百分比
        public String apkName;//文件名
    }
}
