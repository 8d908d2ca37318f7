/*
 * Tracks one file's name, id, size, local path and upload progress, with started, ended and failed
 * flags that nothing here keeps consistent.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 上传文件实体类
 */
public class UploadFile implements Serializable {
    public String fileName;
    public String fileId;//fileId
    public long fileSize;

    public boolean isStartUpload = false;//是否开始上传
    public boolean isEndUpload = false;//是否上传结束
    public boolean isFailedUpload = false;//是否上传失败

    public String picPath;//本地路径

    /**
     * A plain int with no range check.
     */
    public int uploadProgress;//上传进度
}
