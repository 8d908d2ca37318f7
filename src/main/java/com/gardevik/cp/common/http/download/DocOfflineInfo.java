/*
 * Realm-stored record of one document's offline copy, keyed by fileId, holding where it came from,
 * where it sits on disk, its download progress and state, and the state of an optional data bag.
 * downloadState and stateDataBag hold plain ints from two separate constant groups whose values
 * overlap (1 to 3 exist in both), so each field must only be compared with its own group.
 * getDownloadState and getBagState turn those ints into the Chinese labels shown to users, and the
 * realmGet$/realmSet$ pairs read and write the same public fields.
 */
package com.gardevik.cp.common.http.download;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class DocOfflineInfo extends RealmObject {

    public String userId;
    public String workspaceId;
    public boolean isDownload;
    /**
     * Realm allows at most one stored row per fileId value, so the file ID identifies the record.
     */
    @PrimaryKey
    public String fileId;//文件ID
    public String fileName;
    public String url;
    public String path;//文件路径

    //私有解压文件路径
    public String unZipPath;
    //是否解压
    public boolean isUnzip;
    //解压后文件名
    public String unZipFileName;
    /**
     * Text codes for download outcomes, kept apart from the int states below; nothing in this
     * class converts between the two forms.
     */
    public static final String DOWNLOAD_OVER = "over";
    public static final String DOWNLOAD_ERROR = "error";
    public static final String DOWNLOAD_CANCEL = "cancel";
    public static final String DOWNLOAD_PAUSE = "pause";
    public static final String DOWNLOAD = "download";

    public long total; //文件总大小
    public int progress;//下载进度
    /**
     * Holds one of the download STATE_* constants from 1 to 7; a new object starts at 0, which
     * matches none of them and getDownloadState shows as 下载.
     */
    public int downloadState;//状态

    public long fileSize;//文件大小
    public long range;//没有下载完的文件大小

    //未解压缓存
    public static final int STATE_NOT_DOWNLOAD = 1; //未缓存
    public static final int STATE_DOWNLOADING = 2; //缓存中
    public static final int STATE_DOWNLOAD_FINISH = 3;//解压中
    public static final int STATE_DOWNLOAD_FAIL = 4; //缓存失败
    public static final int STATE_DOWNLOAD_CANCEL = 5;//缓存中断
    public static final int STATE_DOWNLOAD_PAUSE = 6;//继续
    /**
     * STATE_DOWNLOAD_CANCEL and STATE_UNZIP_SUCC have no branch of their own in getDownloadState;
     * a finished unzip is shown through isUnzip instead.
     */
    public static final int STATE_UNZIP_SUCC = 7;//已解压缓存

    //数据包
    public static final int STATE_BAG_NO = 0;//未缓存
    public static final int STATE_BAG_PROCESSING = 1;//正在生成数据包
    public static final int STATE_BAG_SUCCESS = 2;//生成数据成功
    public static final int STATE_BAG_FAILED = 3;//生成数据包失败
    /**
     * Negative sentinel for total, so it can never be mistaken for a real length, including 0 for
     * an empty file.
     */
    public static final long TOTAL_ERROR = -1;//获取文件总长度错误下载文件失败
    @Ignore
    public boolean isSelect;
    @Ignore
    public int position;
    public boolean isHasDataBag; //是否可以生成离线数据包
    public int stateDataBag;//数据包生成状态 0未生成 1正在生成 2生成成功 3生成失败
    public long createTime;

    /**
     * Only STATE_BAG_FAILED gets its own text; none, processing, success and any unknown value all
     * show 下载, so a bag being built looks the same as one not started.
     */
    public String getBagState() {
        if (stateDataBag == STATE_BAG_NO) {
            return "下载";
        } else if (STATE_BAG_PROCESSING == stateDataBag) {
            return "下载";
        } else if (STATE_BAG_FAILED == stateDataBag) {
            return "数据包生成失败";
        } else {
            return "下载";
        }
    }

    public String getDownloadState() {
        // isUnzip is checked first, so an unzipped file reads 已缓存 whatever downloadState still
        // holds, e.g. isUnzip true with downloadState 2 gives 已缓存 rather than 下载中.
        if (isUnzip) {
            return "已缓存";
        } else if (STATE_NOT_DOWNLOAD == downloadState) {
            return "下载";
        } else if (STATE_DOWNLOADING == downloadState) {
            return "下载中";
        } else if (STATE_DOWNLOAD_FINISH == downloadState) {
            return "解压中";
        } else if (STATE_DOWNLOAD_PAUSE == downloadState) {
            return "继续";
        } else if (STATE_DOWNLOAD_FAIL == downloadState) {
            return "缓存失败";
        } else {
            return "下载";
        }

    }

    // Realm's build-time transformer generates these accessors for every stored field; written out here.
    public String realmGet$userId() {
        return userId;
    }

    public void realmSet$userId(String value) {
        this.userId = value;
    }

    public String realmGet$workspaceId() {
        return workspaceId;
    }

    public void realmSet$workspaceId(String value) {
        this.workspaceId = value;
    }

    public boolean realmGet$isDownload() {
        return isDownload;
    }

    public void realmSet$isDownload(boolean value) {
        this.isDownload = value;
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

    public String realmGet$url() {
        return url;
    }

    public void realmSet$url(String value) {
        this.url = value;
    }

    public String realmGet$path() {
        return path;
    }

    public void realmSet$path(String value) {
        this.path = value;
    }

    public String realmGet$unZipPath() {
        return unZipPath;
    }

    public void realmSet$unZipPath(String value) {
        this.unZipPath = value;
    }

    public boolean realmGet$isUnzip() {
        return isUnzip;
    }

    public void realmSet$isUnzip(boolean value) {
        this.isUnzip = value;
    }

    public String realmGet$unZipFileName() {
        return unZipFileName;
    }

    public void realmSet$unZipFileName(String value) {
        this.unZipFileName = value;
    }

    public long realmGet$total() {
        return total;
    }

    public void realmSet$total(long value) {
        this.total = value;
    }

    public int realmGet$progress() {
        return progress;
    }

    public void realmSet$progress(int value) {
        this.progress = value;
    }

    public int realmGet$downloadState() {
        return downloadState;
    }

    public void realmSet$downloadState(int value) {
        this.downloadState = value;
    }

    public long realmGet$fileSize() {
        return fileSize;
    }

    public void realmSet$fileSize(long value) {
        this.fileSize = value;
    }

    public long realmGet$range() {
        return range;
    }

    public void realmSet$range(long value) {
        this.range = value;
    }

    public boolean realmGet$isHasDataBag() {
        return isHasDataBag;
    }

    public void realmSet$isHasDataBag(boolean value) {
        this.isHasDataBag = value;
    }

    public int realmGet$stateDataBag() {
        return stateDataBag;
    }

    public void realmSet$stateDataBag(int value) {
        this.stateDataBag = value;
    }

    public long realmGet$createTime() {
        return createTime;
    }

    public void realmSet$createTime(long value) {
        this.createTime = value;
    }
}
