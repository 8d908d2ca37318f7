/*
 * Holds one person attached to a task phase: id, name, a role code and whether that person has
 * already acted.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 任务相关人员详情
 */
public class TaskInfoUserDetailBean implements Serializable {

    private String userId;
    private String userName;
    /**
     * The default 0 matches neither the executor code nor the cc code.
     */
    private int type;       //1 执行人，2 抄送人
    /**
     * A primitive boolean, so an unset value reads as false, meaning not yet executed.
     */
    private boolean excuted;    //是否已执行

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean getExcuted() {
        return excuted;
    }

    public void setExcuted(boolean excuted) {
        this.excuted = excuted;
    }
}
