/*
 * Holds one activity-feed entry as fourteen plain text fields, with no parsing or checks. An
 * instance is built in one of two ways: the all-arguments constructor fills every field at once,
 * or the empty constructor is followed by setters. Nothing links one field to another, so callers
 * keep related values consistent themselves.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 动态实体类
 */
public class DynamicBean implements Serializable {

    private String id;
    private String name;    //动态名称(activityName)
    private String type;    //动态类型(activityType)
    private String actorId;
    private String actorName;
    /**
     * Receivers is a single string rather than a list, so how several receivers are packed into it
     * is up to whoever fills the bean.
     */
    private String receivers;
    private String itemId;
    private String itemName;
    private String itemType;
    /**
     * Nothing here keeps displayContent and plainDisplayContent in sync; each is set on its own,
     * so one can change without the other.
     */
    private String displayContent;
    /**
     * Both times stay as text and are never parsed here, so sorting on them compares characters,
     * not instants.
     */
    private String publishTime;
    private String createTime;
    private String imageUrl;    //操作人头像
    private String plainDisplayContent;

    /**
     * Leaves every field null until a setter fills it.
     */
    public DynamicBean() {
    }

    /**
     * The parameters follow the field declaration order, and all of them are String, so swapped
     * arguments still compile. For example, passing createTime before publishTime would silently
     * store each value in the other field.
     */
    public DynamicBean(String id, String name, String type, String actorId, String actorName,
                       String receivers, String itemId, String itemName, String itemType,
                       String displayContent, String publishTime, String createTime,
                       String imageUrl, String plainDisplayContent) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.actorId = actorId;
        this.actorName = actorName;
        this.receivers = receivers;
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemType = itemType;
        this.displayContent = displayContent;
        this.publishTime = publishTime;
        this.createTime = createTime;
        this.imageUrl = imageUrl;
        this.plainDisplayContent = plainDisplayContent;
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

    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public String getActorName() {
        return actorName;
    }

    public void setActorName(String actorName) {
        this.actorName = actorName;
    }

    public String getReceivers() {
        return receivers;
    }

    public void setReceivers(String receivers) {
        this.receivers = receivers;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getDisplayContent() {
        return displayContent;
    }

    public void setDisplayContent(String displayContent) {
        this.displayContent = displayContent;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPlainDisplayContent() {
        return plainDisplayContent;
    }

    public void setPlainDisplayContent(String plainDisplayContent) {
        this.plainDisplayContent = plainDisplayContent;
    }
}
