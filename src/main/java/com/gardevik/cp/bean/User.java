/*
 * Holds a workspace member. The two constructors fill the older id/name shape, one briefly and one
 * with workspace and creator data. The newer userId/displayName pair comes through setters. equals
 * and hashCode both go through identity(), which picks the key from userId first and id second.
 * Because that key reads mutable fields, userId or id should be set before a User goes into a
 * HashSet; changing either afterwards changes its hash.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 成员(用户)实体类
 * 旧接口填 id/name，v2017 成员接口填 userId/displayName，两组字段各自保存，互不同步。
 */
public class User implements Serializable {

    private String id;
    private String name;
    private String userId;
    private String displayName;
    private String email;
    private String mobile;
    private String imageUrl;    //头像地址
    private String nameIndex;   //姓名拼音首字母
    private String groupId;
    private String workspaceId;
    private String status;
    private String role;
    private String creatorId;
    private String creatorAccount;
    private String creatorName;
    private String createTime;

    /**
     * 列表侧边索引的分组名(如"最近")，为空时按显示名拼音首字母分组
     */
    public String indexName;

    public User() {
    }

    /**
     * Also sets displayName but leaves userId null, so identity() falls back to id for these
     * objects.
     */
    public User(String id, String name, String displayName, String email, String mobile) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.email = email;
        this.mobile = mobile;
    }

    /**
     * Leaves userId, displayName and nameIndex null, so identity() again uses id.
     */
    public User(String id, String name, String groupId, String workspaceId, String imageUrl,
                String status, String role, String email, String mobile, String creatorId,
                String creatorAccount, String creatorName, String createTime) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.workspaceId = workspaceId;
        this.imageUrl = imageUrl;
        this.status = status;
        this.role = role;
        this.email = email;
        this.mobile = mobile;
        this.creatorId = creatorId;
        this.creatorAccount = creatorAccount;
        this.creatorName = creatorName;
        this.createTime = createTime;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getNameIndex() {
        return nameIndex;
    }

    public void setNameIndex(String nameIndex) {
        this.nameIndex = nameIndex;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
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

    /**
     * 同一成员：userId 相同；没有 userId 时比较 id。两者都为空时只与自身相等。
     * 选人列表靠它去重(HashSet)和按新建的对象移除已选项。
     */
    @Override
    public boolean equals(Object o) {
        // The same-instance check comes first, so a User with no key still equals itself.
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        // A null key means neither id field is set. Such a User matches nothing but itself.
        // Example: two Users both with userId "u1" are equal even if their id values differ.
        String key = identity();
        return key != null && key.equals(((User) o).identity());
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals, so equal Users share a hash.
        String key = identity();
        // With no key, the instance hash is used. That agrees with equals, which then matches only
        // the same object.
        return key != null ? key.hashCode() : System.identityHashCode(this);
    }

    private String identity() {
        // Empty strings count as missing. userId "" with id "7" gives "7", userId "u1" with id "7"
        // gives "u1", and both empty or null gives null.
        return (userId != null && userId.length() > 0) ? userId : (id != null && id.length() > 0 ? id : null);
    }
}
