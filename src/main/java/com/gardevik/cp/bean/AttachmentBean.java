/*
 * Serializable record for one task attachment: ids, display name, whether it is a folder or a
 * file, a string-coded generation status with its label, a preview link and a revision number. It
 * is a plain holder of getters and setters with no logic.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 任务附件实体类
 */
public class AttachmentBean implements Serializable {

    private String id;
    private String fileId;
    private String name;
    private String type;        //"folder" 文件夹，"file" 文件
    private String status;      //"-1" 生成失败，"0" 生成中，"1" 不显示状态，其余显示 statusTitle
    private String statusTitle; //状态文字
    private String link;        //预览链接
    private String revId;       //版本号

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The status is kept as a string, so callers compare against "-1", "0" and "1" as text rather
     * than as numbers.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusTitle() {
        return statusTitle;
    }

    public void setStatusTitle(String statusTitle) {
        this.statusTitle = statusTitle;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getRevId() {
        return revId;
    }

    public void setRevId(String revId) {
        this.revId = revId;
    }
}
