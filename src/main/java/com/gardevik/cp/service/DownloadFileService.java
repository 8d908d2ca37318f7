/*
 * Runs as a foreground service that fetches one document per start request over HTTP on a new
 * thread and writes it into the per-user document cache directory. Each onStart copies the intent
 * extras into fields, hands final copies to the thread, and records the thread in the static
 * mThreads map under its file id. The worker sends Start, Progress and then Done or failure
 * broadcasts, each echoing the request's type extra, and on success records the file in
 * DocumentDao unless the type is blueprintCreate. The static stop flag is set by stopDownload,
 * cleared by every onStart and read by every running download. Whatever the outcome, the finally
 * block interrupts the registered threads, leaves the foreground and stops the service with the
 * last start intent.
 */
package com.gardevik.cp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.bean.DownloadInfo;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件下载后台服务 该类主要是下载文件，将文件缓存到GCP/{用户名}/cache/document目录下
 */
public class DownloadFileService extends Service
{
    /**
     * The most recent onStart call's values; each download thread is handed its own copies.
     */
    private String mFileUrl;
    private String fileExtension;
    private String fileId;
    /**
     * Download threads keyed by file id; a later start with the same id replaces the earlier
     * entry, and this class never removes entries, so the finally block of any download interrupts
     * every thread still held here, including those of other files.
     */
    public static Map<String, Thread> mThreads = new HashMap<String, Thread>();
    private Intent mIntent;
    private int fileSize;
    /**
     * One flag for all download threads: each read loop checks it after every chunk, so one
     * stopDownload call ends every download in progress until the next onStart clears it.
     */
    private static boolean stop = false;
    /**
     * Built once when the class is initialised, from the user name current at that moment, and
     * ends in a slash so a file name can be appended directly.
     */
    public static final String SD_PATH = FileCache.getCacheDir("document");
    /*** 保存文件数据到数据库 */
    private DocumentDao mDocumentDao;
    private String mFileName;
    private String mType;
    /** 前台服务的通知 id 和通知渠道 */
    private static final int NOTIFY_ID = 1001;
    private static final String CHANNEL_ID = "download";
    
    /**
     * Called once per start request; the foreground notification is posted before any other work,
     * and the extras are copied into final locals so a later onStart that overwrites the fields
     * cannot change what an already running thread downloads.
     */
    @Override
    public void onStart(Intent it, int startId)
    {
        super.onStart(it, startId);
        // API 26 起以 startForegroundService 启动，须立即进入前台：通知栏显示正在下载的文件
        startForeground(NOTIFY_ID, downloadNotification(it.getStringExtra("fullname")));
        // The DAO is shared through ActivityManagerUtil under the key DocumentDao and is created
        // here only when none is registered yet.
        mDocumentDao = (DocumentDao) ActivityManagerUtil.getObject("DocumentDao");
        if (null == mDocumentDao)
        {
            mDocumentDao = new DocumentDao(this);
            ActivityManagerUtil.putObject("DocumentDao", mDocumentDao);
        }
        
        mIntent = it;
        // Clears an earlier stopDownload request before this download starts; because the flag is
        // static, the reset applies to every thread.
        stop = false;
        mType = mIntent.getStringExtra("type");
        fileId = mIntent.getStringExtra("fileid");
        mFileUrl = mIntent.getStringExtra("url");
        mFileName = mIntent.getStringExtra("fullname");
        // A missing fileSize extra gives 0, which then goes unchanged into the Start broadcast and
        // the DAO record.
        fileSize = mIntent.getIntExtra("fileSize", 0);
        fileExtension = mIntent.getStringExtra("fileExtension");
        final String url = mFileUrl, name = mFileName, type = mType, id = fileId, extension = fileExtension;
        final int size = fileSize;
        Thread downloadThread = new Thread()
        {
            @Override
            public void run()
            {
                downloadFile(url, name, type, id, size, extension);
            }
        };
        downloadThread.start();
        // Registered only after start, under the file id, replacing any thread already stored for
        // that id.
        mThreads.put(fileId, downloadThread);
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }
    
    /**
     * 下载文件到缓存目录，并通过广播通知下载开始、进度、完成或失败
     */
    private void downloadFile(String url, String mFileName, String mType, String fileId, int fileSize,
        String fileExtension)
    {
        // A MalformedURLException, any IOException (including a file name rejected for leaving
        // SD_PATH) and any non-200 response all end in the same failure broadcast.
        try
        {
            URL mUrl = new URL(UrlConfig.redirect(url));
            HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // Every request carries the session token from Constants as a bearer credential, read
            // when the request is built.
            connection.setRequestProperty("Authorization", "Bearer "
                + Constants.currentToken);
            // 设置是否可以连接输入输出流,Post/put参数再url中，该值为false.参数在body中，该值为true.
            if ("POST".equalsIgnoreCase(connection.getRequestMethod()))
            {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // 分块上传只用于有请求体的 POST；GET 设了它会把请求当作要写请求体而失败
                connection.setChunkedStreamingMode(512 * 1024);
            }
            connection.setUseCaches(false);
            connection.connect();
            connection.setConnectTimeout(10000);
            // Only HTTP 200 counts as success; any other code, such as 206 or 404, goes straight
            // to the failure broadcast without creating the cache file.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                Intent startIntent = new Intent();
                InputStream is = connection.getInputStream();
                // The Start broadcast repeats the caller's fileSize extra, not a length taken from
                // the response.
                startIntent.putExtra("fileSize", fileSize);
                startIntent.putExtra("type", mType);
                startIntent.setAction("com.gardevik.mp.DownloadFile.Start");
                sendBroadcast(startIntent);
                byte[] buffer = new byte[100 * 1024];
                String path = SD_PATH + mFileName;
                File file = new File(path);
                // Paths are compared in canonical form, so a name such as ../x that resolves
                // outside SD_PATH is rejected before any directory or file is created.
                if (!isInsideDir(file, SD_PATH))
                {
                    is.close();
                    throw new IOException("Invalid file name: " + mFileName);
                }
                if (!file.getParentFile().exists())
                {
                    file.getParentFile().mkdirs();
                }
                // An existing file with the same name is deleted and written again from the start,
                // never resumed.
                if (file.exists())
                {
                    file.delete();
                }
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                // One Intent is reused for every Progress broadcast; position is the running
                // total, e.g. reads of 102400 and then 51200 bytes send 102400 and then 153600.
                Intent progressIntent = new Intent();
                int downloadSize = 0;
                int readSize = 0;
                // Stop is checked only after read returns, so a stop request drops the chunk just
                // read instead of writing it.
                while ((readSize = is.read(buffer)) != -1 && !stop)
                {
                    fos.write(buffer, 0, readSize);
                    downloadSize += readSize;
                    progressIntent.putExtra("position", downloadSize);
                    progressIntent.putExtra("type", mType);
                    progressIntent.setAction("com.gardevik.mp.DownloadFile.Progress");
                    sendBroadcast(progressIntent);
                }
                // Clears this thread's interrupted status without acting on it.
                Thread.interrupted();
                // After a stop, the partly written file stays on disk and neither a Done nor a
                // failure broadcast is sent.
                if (!stop)
                {
                    fos.flush();
                    is.close();
                    fos.close();
                    // Downloads of type blueprintCreate get no DocumentDao record; a null type
                    // still gets one.
                    if (null == mType || !"blueprintCreate".equals(mType))
                    {
                        // The record key is DOC_DOWNLOAD_URL formatted with the file id; when
                        // isHasInfors returns true a new DownloadInfo is saved, otherwise
                        // updataInfos rewrites the entry for that key with 0 and fileSize.
                        if (mDocumentDao.isHasInfors(MessageFormat
                            .format(UrlConfig.DOC_DOWNLOAD_URL, fileId)))
                        {
                            DownloadInfo mDownloadInfor =
                                new DownloadInfo(0, 0, fileSize - 1, fileSize,
                                    MessageFormat
                                        .format(UrlConfig.DOC_DOWNLOAD_URL, fileId),
                                    0, fileId, mFileName, fileSize, fileExtension);
                            mDocumentDao.saveInfos(mDownloadInfor);
                        }
                        else
                        {
                            mDocumentDao.updataInfos(0, fileSize,
                                MessageFormat.format(UrlConfig.DOC_DOWNLOAD_URL,
                                    fileId));
                        }
                        
                    }
                    // Done is sent only after both streams are closed and the record is written.
                    Intent doneIntent = new Intent();
                    doneIntent.setAction("com.gardevik.mp.DownloadFile.Done");
                    doneIntent.putExtra("fileName", mFileName);
                    doneIntent.putExtra("type", mType);
                    sendBroadcast(doneIntent);
                }
                else
                {
                    is.close();
                }
            }
            else
            {
                // Failure carries the same fileName and type extras as Done, so receivers can
                // match either result to the request.
                Intent faillIntent = new Intent();
                faillIntent.setAction("com.gardevik.mp.DownloadFile.failure");
                faillIntent.putExtra("fileName", mFileName);
                faillIntent.putExtra("type", mType);
                sendBroadcast(faillIntent);
            }
        }
        catch (MalformedURLException e)
        {
            Intent faillIntent = new Intent();
            faillIntent.setAction("com.gardevik.mp.DownloadFile.failure");
            faillIntent.putExtra("fileName", mFileName);
            faillIntent.putExtra("type", mType);
            sendBroadcast(faillIntent);
        }
        catch (IOException e)
        {
            Intent faillIntent = new Intent();
            faillIntent.setAction("com.gardevik.mp.DownloadFile.failure");
            faillIntent.putExtra("fileName", mFileName);
            faillIntent.putExtra("type", mType);
            sendBroadcast(faillIntent);
        }
        finally
        {
            // Runs after success, failure and stop alike, and interrupts every thread in mThreads,
            // not just the current one.
            if (mThreads != null && !mThreads.isEmpty())
            {
                for (Thread task : mThreads.values())
                {
                    try
                    {
                        task.interrupt();
                    }
                    catch (Exception t)
                    {
                        t.printStackTrace();
                    }
                }
            }
            // mIntent is the field holding the last start intent.
            stopForeground(true);
            // The service is stopped with the intent of the latest onStart as soon as any one
            // download ends, whichever thread it was.
            if (null != mIntent)
            {
                this.stopService(mIntent);
            }
        }
    }
    
    @Override
    public boolean stopService(Intent name)
    {
        // Only delegates to Context.stopService.
        return super.stopService(name);
    }
    
    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isInsideDir(File file, String baseDir)
        throws IOException
    {
        // Both paths are canonical, so .. segments and symbolic links are resolved first; the
        // separator suffix makes the base itself and siblings fail, e.g. base /a/document rejects
        // /a/document2/f.
        String base = new File(baseDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base + File.separator);
    }
    
    /**
     * 下载中的通知（API 26 起先建通知渠道）
     */
    private Notification downloadNotification(String fileName)
    {
        Notification.Builder builder;
        // From API 26 the download channel is created at low importance before the builder is tied
        // to it; older versions build without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "文件下载", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.file_download).setContentTitle("正在下载")
            .setContentText(fileName).build();
    }
    
    /**
     * 停止正在下载的文件
     */
    public static void stopDownload()
    {
        // Only raises the shared flag; each running loop sees it after its current read, and no
        // thread is interrupted here.
        stop = true;
    }
}
