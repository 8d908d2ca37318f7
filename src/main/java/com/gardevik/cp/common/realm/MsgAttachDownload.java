package com.gardevik.cp.common.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MsgAttachDownload extends RealmObject {
    // 1 - 未下载 | 2 - 下载中 | 3 - 下载完成 | 4 - 下载失败
    public static final int STATE_NOT_DOWNLOAD = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_DOWNLOAD_FINISH = 3;
    public static final int STATE_DOWNLOAD_FAIL = 4;

    @PrimaryKey
    public String attachId;
    public String fileId;
    public String fileName;
    public boolean isDownload;
    public String path; // 本地地址（路径）
    public int progress; // 下载进度
    public int state; // 当前状态

}
