/*
 * Downloads documents through Downloader objects, one per download URL built from the file id, and
 * shows each one's progress in a custom notification. onStartCommand reuses an existing Downloader
 * for the same URL and returns early while it is downloading; otherwise it posts the notification
 * and starts the download. Downloader reports through mHandler: messages with what 1 carry a
 * Holder whose values refresh the notification until progress equals the file size. At that point
 * the entry is deleted and reset, dropped from both maps, and the service stops once no downloads
 * remain.
 */
package com.gardevik.cp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.activity.MainTabActivity;
import com.gardevik.cp.bean.Downloader;
import com.gardevik.cp.bean.LoadInfo;
import com.gardevik.cp.view.R;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class FileDownloadService extends Service implements ThreadCallback
{
    // 当前线程正在下载的文件
    private Map<String, Downloader> downloaders = new HashMap<String, Downloader>();
    /**
     * Notifications keyed by the same URL as downloaders; an entry lives from the first start for
     * that URL until the download completes.
     */
    private Map<String, Notification> notificationMap =
        new HashMap<String, Notification>();
    private NotificationManager mNotificationManger;
    private Notification mNotification;
    private String fileName = null;
    private DocumentService mDocumentService;
    /**
     * Fixed at class initialisation from the user name current at that moment.
     */
    public static final String SD_PATH = FileCache.getCacheDir("document");

    @Override
    public void onCreate()
    {
        super.onCreate();
        mNotificationManger =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(mDocumentService == null){
            mDocumentService = new DocumentService(this);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    
    /**
     * START_REDELIVER_INTENT is returned on both paths, so if the process is killed the system
     * restarts the service and delivers the same intent again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        fileName = intent.getExtras().getString("fullname");
        String urlstr = null;
        String path = null;
        if (intent.getExtras() != null)
        {
            // The formatted URL is the key of both maps, so two starts for one file id share one
            // Downloader.
            urlstr =
                MessageFormat.format(UrlConfig.DOC_DOWNLOAD_URL, intent
                    .getExtras().getString("fileid"));
            path = SD_PATH + fileName;
        }
        Downloader downloader = downloaders.get(urlstr);
        if (downloader == null)
        {
            downloader = new Downloader(intent.getExtras().getString("fileid"), urlstr, path, fileName, 1, this,
                intent.getExtras().getString("fileExtension"), intent.getExtras().getInt("fileSize"));
            // The handler is attached right after construction so that progress messages reach
            // this service.
            downloader.mHandler = mHandler;
            downloaders.put(urlstr, downloader);
        }
        
        // A repeat request while the same URL is downloading neither restarts the download nor
        // posts another notification.
        if (downloader.isdownloading())
            return START_REDELIVER_INTENT;
        LoadInfo loadInfo = downloader.getDownloaderInfors();
        
        // 设置显示通知栏
        createNotification(loadInfo, urlstr, startId);
        downloader.download();
        return START_REDELIVER_INTENT;
    }
    
    /**
     * 创建并显示通知
     */
    private void createNotification(LoadInfo loadInfo, String urlstr, int notifyId)
    {
        // A notification is built only once per URL; a later call for a URL already in
        // notificationMap does nothing. It is posted under the startId of the request that created
        // it.
        Notification notification = notificationMap.get(urlstr);
        RemoteViews contentView;
        long when = System.currentTimeMillis();
        if (notification == null)
        {
            notification =
                new Notification(R.drawable.file_download, "开始下载", when);
            notification.flags = Notification.FLAG_ONGOING_EVENT;// 将此通知放到通知栏的"Ongoing"即"正在运行"组中
            // 新建Notification的RemoteView
            contentView =
                new RemoteViews(getPackageName(), R.layout.notificationlayout);
            // The bar's maximum is the file size from LoadInfo, starting at 0 and 0%.
            contentView.setProgressBar(R.id.pb, loadInfo.getFileSize(), 0, false);
            contentView.setTextViewText(R.id.down_tv, fileName);
            contentView.setTextViewText(R.id.down_rate, "0%");
            notification.contentView = contentView;
            
            // 跳转Activity的Intent，点击消息跳转到对应的Activity,其实就是发送Intent
            Intent notificationIntent = new Intent();
            notificationIntent.setClass(this, MainTabActivity.class);
            PendingIntent contentIntent =
                PendingIntent
                    .getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = contentIntent;
            
            notificationMap.put(urlstr, notification);
            // 将下载任务添加到通知栏
            mNotificationManger.notify(notifyId, notification);
        }
        
    }
    
    // 更新通知
    private void updateNotification(Notification notification, int progressSize,
        int fileSize, int id, String urlstr, int progressCount)
    {
        // Completion is detected only when progress exactly equals the file size, e.g. 153600 of
        // 153600; until then the bar and the percentage sent by Downloader are refreshed.
        if (progressSize != fileSize)
        {
            notification.contentView.setProgressBar(R.id.pb, fileSize,
                progressSize, false);
            notification.contentView.setTextViewText(R.id.down_rate,
                progressCount + "%");
        }
        else
        {
            // FLAG_AUTO_CANCEL replaces FLAG_ONGOING_EVENT, so the finished notification can be
            // dismissed and is removed when tapped, opening MainTabActivity with completed=yes.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.contentView.setProgressBar(R.id.pb, fileSize,
                fileSize, false);
            notification.contentView.setTextViewText(R.id.down_rate, "100%");
            Intent intent = new Intent(getApplicationContext(), MainTabActivity.class);
            intent.putExtra("completed", "yes");
            PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = pendingIntent;
            // 下载完成后移除该下载任务并停止服务
            notificationMap.remove(urlstr);
            // delete and reset run on the Downloader while it is still in the map; stopSelf is
            // called only when no other download remains.
            downloaders.get(urlstr).delete(urlstr);
            downloaders.get(urlstr).reset();
            downloaders.remove(urlstr);
           if (downloaders.isEmpty())
               this.stopSelf();
        }
        // The notification is posted again under the id from the message in both branches, which
        // shows the changes.
        mNotificationManger.notify(id, notification);
    }
    
    /**
     * Does nothing; progress reaches this service only through mHandler.
     */
    @Override
    public void onCallback(Object obj, boolean success, int action)
    {
        
    }
    
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // msg.obj is cast before the switch, so each message is expected to carry a
            // Downloader.Holder; what 0 does nothing and what 1 updates progress.
            Downloader.Holder holder = (Downloader.Holder) msg.obj;
            switch (msg.what)
            {
                case 0:
                    break;
                case 1:
                    // Messages for a URL with no notification, such as one already completed, are
                    // dropped.
                    Notification n = notificationMap.get(holder.urlstr);
                    if (n != null)
                    {
                        int progressSize = holder.progressValue;
                        int id = holder.flag;
                        int fileSize = holder.max;
                        int progressCount = holder.progressCount;
                        String apkName = holder.apkName;
                        updateNotification(n, progressSize, fileSize, id,
                            holder.urlstr, progressCount);
                    }
                    
                    break;
            }
        }
    };

}
