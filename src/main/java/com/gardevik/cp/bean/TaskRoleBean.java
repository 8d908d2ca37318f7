/*
 * Records seven boolean flags for a user's role in a task, all false by default. Accessors drop
 * the is prefix of the field names: isWorkspaceCreator() reads field isWorkspaceCreator, and
 * setWorkspaceCreator(true) writes it. The flags are independent, so several can be true at once
 * and none implies another.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 用户在任务中的角色实体类
 */
public class TaskRoleBean implements Serializable {
    private boolean isWorkspaceCreator;  //是否是项目创建者
    private boolean isWorkspaceAdmin;   //是否项目管理员
    private boolean isTaskUser;  //用户是有权限查看任务的
    private boolean isTaskCreator;   //是否是任务创建者
    /**
     * Spelled Excutor in the field and both accessors, as isExcuted below is spelled.
     */
    private boolean isTaskExcutor;  //是否是任务执行人
    private boolean isExcuted;  //是否是全部或单个执行过
    private boolean isTaskObserver; //是否是任务观察者

    public boolean isWorkspaceCreator() {
        return isWorkspaceCreator;
    }

    public void setWorkspaceCreator(boolean workspaceCreator) {
        isWorkspaceCreator = workspaceCreator;
    }

    public boolean isWorkspaceAdmin() {
        return isWorkspaceAdmin;
    }

    public void setWorkspaceAdmin(boolean workspaceAdmin) {
        isWorkspaceAdmin = workspaceAdmin;
    }

    public boolean isTaskUser() {
        return isTaskUser;
    }

    public void setTaskUser(boolean taskUser) {
        isTaskUser = taskUser;
    }

    public boolean isTaskCreator() {
        return isTaskCreator;
    }

    public void setTaskCreator(boolean taskCreator) {
        isTaskCreator = taskCreator;
    }

    public boolean isTaskExcutor() {
        return isTaskExcutor;
    }

    public void setTaskExcutor(boolean taskExcutor) {
        isTaskExcutor = taskExcutor;
    }

    public boolean isExcuted() {
        return isExcuted;
    }

    public void setExcuted(boolean excuted) {
        isExcuted = excuted;
    }

    public boolean isTaskObserver() {
        return isTaskObserver;
    }

    public void setTaskObserver(boolean taskObserver) {
        isTaskObserver = taskObserver;
    }
}
