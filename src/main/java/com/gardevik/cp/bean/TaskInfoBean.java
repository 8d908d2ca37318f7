/*
 * Holds one task for the detail view. The basic fields come from the task record. role, actions
 * and uiControl are attached later through their setters and are null until then. Every member is
 * a plain field with a getter and setter.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 任务详情实体类
 * 基本信息来自 taskInfo，estimatedEndTime、role、actions、uiControl 由 TaskService 另行填入。
 */
public class TaskInfoBean implements Serializable {

    private String id;
    private String description;
    /**
     * 0, the default, is none of the listed codes, so an unset status matches no branch keyed on
     * them.
     */
    private int status;     //1 未发布(草稿)，2 进行中，4 已完成，32 已终止
    private int type;
    /**
     * The default 0 is neither private nor public.
     */
    private int visibility;     //1 私有，2 公开
    /**
     * A millisecond count held as a string. It is null until set, which is the case before the
     * later fill runs.
     */
    private String estimatedEndTime;    //预计结束时间(毫秒数)
    private String creatorName;
    private String originFlowName;  //任务类型名称
    /**
     * Phase id, phase name and step id are stored independently. Updating one leaves the others
     * unchanged.
     */
    private String currentPhaseId;
    private String currentPhaseName;
    private String currentStepId;
    /**
     * role and uiControl stay null until set after the base fields, so readers must check before
     * dereferencing.
     */
    private TaskRoleBean role;
    /**
     * Uses TaskActionBean, a different type from the TaskAction list held by TaskDetails.
     */
    private List<TaskActionBean> actions;
    private TaskUiControlBean uiControl;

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

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public String getEstimatedEndTime() {
        return estimatedEndTime;
    }

    public void setEstimatedEndTime(String estimatedEndTime) {
        this.estimatedEndTime = estimatedEndTime;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getOriginFlowName() {
        return originFlowName;
    }

    public void setOriginFlowName(String originFlowName) {
        this.originFlowName = originFlowName;
    }

    public String getCurrentPhaseId() {
        return currentPhaseId;
    }

    public void setCurrentPhaseId(String currentPhaseId) {
        this.currentPhaseId = currentPhaseId;
    }

    public String getCurrentPhaseName() {
        return currentPhaseName;
    }

    public void setCurrentPhaseName(String currentPhaseName) {
        this.currentPhaseName = currentPhaseName;
    }

    public String getCurrentStepId() {
        return currentStepId;
    }

    public void setCurrentStepId(String currentStepId) {
        this.currentStepId = currentStepId;
    }

    public TaskRoleBean getRole() {
        return role;
    }

    public void setRole(TaskRoleBean role) {
        this.role = role;
    }

    public List<TaskActionBean> getActions() {
        return actions;
    }

    public void setActions(List<TaskActionBean> actions) {
        this.actions = actions;
    }

    public TaskUiControlBean getUiControl() {
        return uiControl;
    }

    public void setUiControl(TaskUiControlBean uiControl) {
        this.uiControl = uiControl;
    }
}
