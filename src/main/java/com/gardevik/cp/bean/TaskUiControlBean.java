/*
 * Groups eighteen boolean flags named for showing, editing or adding task features, such as
 * attachments, pending items, annotations and PDF export. Every flag starts false, so a new
 * instance has all of them off until a setter turns one on. Each field has a plain getter and
 * setter with no checks, and no accessor changes one flag when another changes.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 是否可见
 */
public class TaskUiControlBean implements Serializable {
    /**
     * The field is canGuidang and its accessors are isCanGuidang and setCanGuidang; for a boolean
     * is-getter, bean introspection reports the property as canGuidang.
     */
    private boolean canGuidang;  //是否能归档

    private boolean canDelTask;  //是否删除任务

    private boolean canEditDescription;  //是否修改描述

    private boolean canEditTaskType;   //是否修改分类

    /**
     * canEditEstimatedEndTime and canEditVisibility are separate permissions; setting one leaves
     * the other untouched.
     */
    private boolean canEditEstimatedEndTime; //是否修改预计时间

    private boolean canEditVisibility;  //是否修改可见性

    private boolean canShowTaskUser;  //是否显示任务后相关人i

    /**
     * canAddTaskUser and canShowTaskUser are set separately; no accessor derives one from the
     * other.
     */
    private boolean canAddTaskUser;  //是否能添加相关人

    private boolean canShowAttachment;  //是否显示附件

    /**
     * Likewise canAddAttachment can be true while canShowAttachment is false.
     */
    private boolean canAddAttachment;   //是否能增加附件

    private boolean canShowProgress; //是否显示进度选择

    private boolean canShowActualTime; //是否显示实际时长

    private boolean canShowOption;  //是否显示option??暂时不知道怎么显示

    private boolean canShowPendingItem; //是否显示遗留事项

    /**
     * canAddPendingItem is likewise independent of canShowPendingItem.
     */
    private boolean canAddPendingItem;  //是否能增加遗留事项

    private boolean canShowAnnotation;  //是否显示批注

    /**
     * canAddAnnotation is likewise independent of canShowAnnotation.
     */
    private boolean canAddAnnotation;    //是否能增加批注

    private boolean canExportPDF;    //是否导出PDF

    public boolean isCanGuidang() {
        return canGuidang;
    }

    public void setCanGuidang(boolean canGuidang) {
        this.canGuidang = canGuidang;
    }

    public boolean isCanDelTask() {
        return canDelTask;
    }

    public void setCanDelTask(boolean canDelTask) {
        this.canDelTask = canDelTask;
    }

    public boolean isCanEditDescription() {
        return canEditDescription;
    }

    public void setCanEditDescription(boolean canEditDescription) {
        this.canEditDescription = canEditDescription;
    }

    public boolean isCanEditTaskType() {
        return canEditTaskType;
    }

    public void setCanEditTaskType(boolean canEditTaskType) {
        this.canEditTaskType = canEditTaskType;
    }

    public boolean isCanEditEstimatedEndTime() {
        return canEditEstimatedEndTime;
    }

    public void setCanEditEstimatedEndTime(boolean canEditEstimatedEndTime) {
        this.canEditEstimatedEndTime = canEditEstimatedEndTime;
    }

    public boolean isCanEditVisibility() {
        return canEditVisibility;
    }

    public void setCanEditVisibility(boolean canEditVisibility) {
        this.canEditVisibility = canEditVisibility;
    }

    public boolean isCanShowTaskUser() {
        return canShowTaskUser;
    }

    public void setCanShowTaskUser(boolean canShowTaskUser) {
        this.canShowTaskUser = canShowTaskUser;
    }

    public boolean isCanAddTaskUser() {
        return canAddTaskUser;
    }

    public void setCanAddTaskUser(boolean canAddTaskUser) {
        this.canAddTaskUser = canAddTaskUser;
    }

    public boolean isCanShowAttachment() {
        return canShowAttachment;
    }

    public void setCanShowAttachment(boolean canShowAttachment) {
        this.canShowAttachment = canShowAttachment;
    }

    public boolean isCanAddAttachment() {
        return canAddAttachment;
    }

    public void setCanAddAttachment(boolean canAddAttachment) {
        this.canAddAttachment = canAddAttachment;
    }

    public boolean isCanShowProgress() {
        return canShowProgress;
    }

    public void setCanShowProgress(boolean canShowProgress) {
        this.canShowProgress = canShowProgress;
    }

    public boolean isCanShowActualTime() {
        return canShowActualTime;
    }

    public void setCanShowActualTime(boolean canShowActualTime) {
        this.canShowActualTime = canShowActualTime;
    }

    public boolean isCanShowOption() {
        return canShowOption;
    }

    public void setCanShowOption(boolean canShowOption) {
        this.canShowOption = canShowOption;
    }

    public boolean isCanShowPendingItem() {
        return canShowPendingItem;
    }

    /**
     * The parameter is spelled canShowPengdingItem, but it writes canShowPendingItem, the field
     * isCanShowPendingItem reads.
     */
    public void setCanShowPendingItem(boolean canShowPengdingItem) {
        this.canShowPendingItem = canShowPengdingItem;
    }

    public boolean isCanAddPendingItem() {
        return canAddPendingItem;
    }

    public void setCanAddPendingItem(boolean canAddPendingItem) {
        this.canAddPendingItem = canAddPendingItem;
    }

    public boolean isCanShowAnnotation() {
        return canShowAnnotation;
    }

    public void setCanShowAnnotation(boolean canShowAnnotation) {
        this.canShowAnnotation = canShowAnnotation;
    }

    public boolean isCanAddAnnotation() {
        return canAddAnnotation;
    }

    public void setCanAddAnnotation(boolean canAddAnnotation) {
        this.canAddAnnotation = canAddAnnotation;
    }

    public boolean isCanExportPDF() {
        return canExportPDF;
    }

    public void setCanExportPDF(boolean canExportPDF) {
        this.canExportPDF = canExportPDF;
    }
}
