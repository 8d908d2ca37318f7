/*
 * Holds one task comment: id, text, creation time and the creating User. It is filled through the
 * four-argument constructor or through setters.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 任务(问题)评论实体类
 */
public class TaskCommentBean implements Serializable {

    private String id;
    private String content;
    /**
     * Ordering comments by time needs numeric parsing, since "999" sorts after "1000" as text.
     */
    private String createTime;  //毫秒数
    private User creator;

    /**
     * Leaves every field null, for filling through setters.
     */
    public TaskCommentBean() {
    }

    public TaskCommentBean(String id, String content, String createTime, User creator) {
        this.id = id;
        this.content = content;
        this.createTime = createTime;
        this.creator = creator;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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
}
