/*
 * Realm-stored record of one attachment download, keyed by attachId, holding its source URL, file
 * name, local path, progress, total size and an int state. The state constants reuse the values 1
 * to 6 of the download states in DocOfflineInfo, and the realmGet$/realmSet$ pairs read and write
 * the same public fields.
 */
package com.gardevik.cp.common.http.download;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DownloadInfo extends RealmObject{

    /**
     * attachId, not fileId, is the primary key here, so several rows may share a fileId while each
     * attachId appears at most once.
     */
    @PrimaryKey
    public String attachId;
    public String url;
    public String fileId;
    public String fileName;
    public String path;
    public int progress;
    public long total; //文件总大小
    
    public boolean isDownload;

    public static final String DOWNLOAD_OVER = "over"; //已缓存
    public static final String DOWNLOAD_ERROR = "error"; //缓存失败
    public static final String DOWNLOAD_CANCEL = "cancel"; //缓存中断
    public static final String DOWNLOAD_PAUSE = "pause"; //继续
    public static final String DOWNLOAD = "download"; //下载

    /**
     * Holds one of the STATE_* constants below; a new object starts at 0, which none of them uses.
     */
    public int state;

    public static final int STATE_NOT_DOWNLOAD = 1; //未缓存
    public static final int STATE_DOWNLOADING = 2; //缓存中
    public static final int STATE_DOWNLOAD_FINISH = 3;//解压中
    public static final int STATE_DOWNLOAD_FAIL = 4; //缓存失败
    public static final int STATE_DOWNLOAD_CANCEL = 5;//缓存中断
    public static final int STATE_DOWNLOAD_PAUSE = 6;//继续

    /**
     * Negative sentinel for total, kept apart from any real length including 0.
     */
    public static final long TOTAL_ERROR = -1;//获取文件总长度错误下载文件失败

    // Realm's build-time transformer generates these accessors for every stored field; written out here.
    public String realmGet$attachId() {
        return attachId;
    }

    public void realmSet$attachId(String value) {
        this.attachId = value;
    }

    public String realmGet$url() {
        return url;
    }

    public void realmSet$url(String value) {
        this.url = value;
    }

    public String realmGet$fileId() {
        return fileId;
    }

    public void realmSet$fileId(String value) {
        this.fileId = value;
    }

    public String realmGet$fileName() {
        return fileName;
    }

    public void realmSet$fileName(String value) {
        this.fileName = value;
    }

    public String realmGet$path() {
        return path;
    }

    public void realmSet$path(String value) {
        this.path = value;
    }

    public int realmGet$progress() {
        return progress;
    }

    public void realmSet$progress(int value) {
        this.progress = value;
    }

    public long realmGet$total() {
        return total;
    }

    public void realmSet$total(long value) {
        this.total = value;
    }

    public boolean realmGet$isDownload() {
        return isDownload;
    }

    public void realmSet$isDownload(boolean value) {
        this.isDownload = value;
    }

    public int realmGet$state() {
        return state;
    }

    public void realmSet$state(int value) {
        this.state = value;
    }
}
