/*
 * Holds one local file queued for upload. All five values are fixed in the constructor, and there
 * are no setters.
 */
package com.gardevik.cp.bean;

/**
 * 传输列表里一个待上传的本地文件：文件名、大小、本地路径、目标文件夹 id 和扩展名
 */
public class UploadInfo {
    private String fileName;
    /**
     * A long, so sizes above the int limit (about 2 GB) still fit.
     */
    private long fileSize;
    private String filePath;//本地路径
    private String targetId;//上传到的文件夹 id
    /**
     * Passed in separately rather than derived from fileName, so nothing here stops the two from
     * disagreeing.
     */
    private String fileExtension;

    public UploadInfo(String fileName, long fileSize, String filePath, String targetId, String fileExtension) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.filePath = filePath;
        this.targetId = targetId;
        this.fileExtension = fileExtension;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
