/*
 * Holds one row of a task list: id, description, numeric status and type, estimated end time,
 * executor names and creator name. All of them are plain state read and written through getters
 * and setters.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 任务列表项实体类
 */
public class TaskBean implements Serializable {

    private String id;
    private String description;
    /**
     * Each listed status is a distinct power of two, so any one of them has exactly one bit set.
     * 0, the default, is none of them.
     */
    private int status;     //1 未发布，2 进行中，4 已完成，8 已归档，16 已延期，32 已终止
    private int type;
    private String estimatedEndTime;    //预计结束时间(毫秒数)
    /**
     * Holds display names only, not User objects, and is null until set.
     */
    private List<String> executors;     //执行人姓名
    private String creatorName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEstimatedEndTime() {
        return estimatedEndTime;
    }

    public void setEstimatedEndTime(String estimatedEndTime) {
        this.estimatedEndTime = estimatedEndTime;
    }

    public List<String> getExecutors() {
        return executors;
    }

    public void setExecutors(List<String> executors) {
        this.executors = executors;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }
}
