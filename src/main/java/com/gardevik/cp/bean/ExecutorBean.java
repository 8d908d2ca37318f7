/*
 * Describes one group member who can be chosen as an executor: a record id, a member id, a display
 * name and avatar addresses.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 执行人(组内成员)实体类
 */
public class ExecutorBean implements Serializable {

    private String id;
    private String memberId;
    private String realName;
    /**
     * The getter returns this same array, so a caller reading index 0 must first handle a null or
     * empty array.
     */
    private String[] avatarPath;    //头像地址，取第一个

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String[] getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String[] avatarPath) {
        this.avatarPath = avatarPath;
    }
}
