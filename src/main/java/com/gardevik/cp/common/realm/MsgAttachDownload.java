/*
 * Realm-persisted record of one message attachment's local download: which file it is, where it
 * was saved, and how far the download has got.
 */
package com.gardevik.cp.common.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MsgAttachDownload extends RealmObject {
    // 1 - 未下载 | 2 - 下载中 | 3 - 下载完成 | 4 - 下载失败
    public static final int STATE_NOT_DOWNLOAD = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_DOWNLOAD_FINISH = 3;
    public static final int STATE_DOWNLOAD_FAIL = 4;

    /**
     * Primary key, so Realm keeps at most one record per attachId.
     */
    @PrimaryKey
    public String attachId;
    public String fileId;
    public String fileName;
    /**
     * Stored apart from state; nothing in this class keeps the two consistent.
     */
    public boolean isDownload;
    public String path; // 本地地址（路径）
    public int progress; // 下载进度
    /**
     * Meant to hold one of the STATE_ constants above (1 to 4), but any int is accepted.
     */
    public int state; // 当前状态

    // Realm's build-time transformer generates these accessors for every stored field; written out here.
    public String realmGet$attachId() {
        return attachId;
    }

    /**
     * Each setter assigns its field directly, with no validation or conversion.
     */
    public void realmSet$attachId(String value) {
        this.attachId = value;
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

    public boolean realmGet$isDownload() {
        return isDownload;
    }

    public void realmSet$isDownload(boolean value) {
        this.isDownload = value;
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

    public int realmGet$state() {
        return state;
    }

    public void realmSet$state(int value) {
        this.state = value;
    }
}
