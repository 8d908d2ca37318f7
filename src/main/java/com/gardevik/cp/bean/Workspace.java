/*
 * Holds one workspace. The server's creator data lands in the nested public Creator object, while
 * the three flat creator fields are the ones the full constructor and setters fill. Nothing in
 * this class copies from creator to the flat fields, so they stay null until some outside code
 * sets them.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 企业或个人空间(工作空间)实体类
 * 服务端把创建者放在 creator 对象里，解析后由 UserService 拷到 creatorId/creatorName/creatorAccount，
 * 本地数据库只存这三个平铺字段。
 */
public class Workspace implements Serializable {

    private String id;
    private String name;
    private String type;
    private String description;
    private String logoUrl;
    /**
     * A string code, so compare it as text with "3".equals(status), not numerically.
     */
    private String status;  //"3" 为未付费
    /**
     * An Integer, so a missing count stays null rather than 0. Unboxing it to int without a null
     * check throws NullPointerException.
     */
    private Integer memberCount;
    private String creatorId;
    private String creatorAccount;
    private String creatorName;
    private String createTime;
    /**
     * Primitive, so an absent value reads as false, meaning not expired.
     */
    private boolean isExpired;  //是否已过期

    /**
     * 服务端返回的创建者信息
     */
    public Creator creator;

    public Workspace() {
    }

    /**
     * Takes the flat creator fields directly and leaves the nested creator null.
     */
    public Workspace(String id, String name, String type, String description, String logoUrl,
                     String status, Integer memberCount, String creatorId, String creatorAccount,
                     String creatorName, String createTime, boolean isExpired) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.description = description;
        this.logoUrl = logoUrl;
        this.status = status;
        this.memberCount = memberCount;
        this.creatorId = creatorId;
        this.creatorAccount = creatorAccount;
        this.creatorName = creatorName;
        this.createTime = createTime;
        this.isExpired = isExpired;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(Integer memberCount) {
        this.memberCount = memberCount;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorAccount() {
        return creatorAccount;
    }

    public void setCreatorAccount(String creatorAccount) {
        this.creatorAccount = creatorAccount;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public boolean getIsExpired() {
        return isExpired;
    }

    public void setIsExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    /**
     * 创建者
     */
    public static class Creator implements Serializable {
        /**
         * Public fields with no accessors. Each stays null when the matching value is absent.
         */
        public String creatorId;
        public String creatorName;
        public String creatorAccount;
    }
}
