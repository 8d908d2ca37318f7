/*
 * Records the progress of one download. It has no setters, so each progress update needs a new
 * instance.
 */
package com.gardevik.cp.bean;

/**
 * 一个下载任务的进度：文件总大小、已下载的大小和下载地址（也是下载记录的键）
 */
public class LoadInfo {
    /**
     * As ints, both sizes are capped at 2,147,483,647.
     */
    private int fileSize;//文件总大小
    private int complete;//已下载的大小
    private String urlstring;//下载地址

    public LoadInfo(int fileSize, int complete, String urlstring) {
        this.fileSize = fileSize;
        this.complete = complete;
        this.urlstring = urlstring;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getComplete() {
        return complete;
    }

    public String getUrlstring() {
        return urlstring;
    }
}
