/*
 * Describes one task attachment. Server data arrives through the six-argument constructor or
 * setters. localPath and position are set only through setters; they track an image that is still
 * uploading and its row in a list.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 任务(问题)附件实体类(旧接口)
 */
public class TaskAttachmentBean implements Serializable {

    private String id;
    /**
     * Kept as a string, not a number, so any size arithmetic or formatting must parse it first.
     */
    private String size;        //字节数
    private String name;
    private String downloadUrl;
    private String thumbnailUrl;
    /**
     * A string of milliseconds. Sorting by time needs parsing, because string order differs once
     * lengths differ: "999" sorts after "1000".
     */
    private String createTime;  //毫秒数
    private User creator;
    private String localPath;   //本地文件路径(上传中的图片)
    /**
     * Stays 0 until setPosition is called, which is indistinguishable from the first row.
     */
    private int position;       //在列表中的位置

    public TaskAttachmentBean() {
    }

    /**
     * Leaves thumbnailUrl and localPath null and position 0.
     */
    public TaskAttachmentBean(String id, String size, String name, String downloadUrl,
                              String createTime, User creator) {
        this.id = id;
        this.size = size;
        this.name = name;
        this.downloadUrl = downloadUrl;
        this.createTime = createTime;
        this.creator = creator;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
