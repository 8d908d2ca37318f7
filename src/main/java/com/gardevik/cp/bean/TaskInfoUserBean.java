/*
 * Holds a flag for deleting users together with a list of TaskInfoUserDetailBean entries.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 任务相关人Bean
 */
public class TaskInfoUserBean implements Serializable{
    private boolean canDeleteUser;
    /**
     * Starts as an empty ArrayList, so a new instance returns a non-null list; setUserList stores
     * whatever it gets, null included, and getUserList hands out the live list.
     */
    private List<TaskInfoUserDetailBean> userList = new ArrayList<TaskInfoUserDetailBean>();

    public boolean isCanDeleteUser() {
        return canDeleteUser;
    }

    public void setCanDeleteUser(boolean canDeleteUser) {
        this.canDeleteUser = canDeleteUser;
    }

    public List<TaskInfoUserDetailBean> getUserList() {
        return userList;
    }

    public void setUserList(List<TaskInfoUserDetailBean> userList) {
        this.userList = userList;
    }
}
