/*
 * Serializable record of one department member: its user id and display name.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 部门成员实体类
 */
public class DeparmentUserBean implements Serializable {

    private String userId;
    private String displayName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
