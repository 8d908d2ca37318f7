/*
 * Carries one task action in two unrelated shapes. Four public fields form the request body for a
 * flow operation. The private id, name and action fields, reached through getters and setters,
 * hold items of the older action list. Nothing copies values between the two groups.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 任务操作
 * 提交任务流转操作时作为请求体(taskId、option、assigneeId、targetId)；
 * 旧接口的任务操作列表用 id、name、actionId、actionOpId、actionOpResult。
 */
public class TaskAction implements Serializable {

    /**
     * These public fields are read and written directly. They have no accessors, and the
     * constructors never set them.
     */
    public String taskId;
    public String option;       //处理意见
    public String assigneeId;   //转办给的人员
    public String targetId;     //操作对象

    private String id;
    private String name;
    private String actionId;
    private String actionOpId;
    private String actionOpResult;  //已有的操作结果，不为空时操作不可再点

    /**
     * Leaves every field null, so the object can be filled through setters or direct field access.
     */
    public TaskAction() {
    }

    /**
     * Sets only id and name. The action fields and the four request fields stay null.
     */
    public TaskAction(String id, String name) {
        this.id = id;
        this.name = name;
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

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getActionOpId() {
        return actionOpId;
    }

    public void setActionOpId(String actionOpId) {
        this.actionOpId = actionOpId;
    }

    public String getActionOpResult() {
        return actionOpResult;
    }

    public void setActionOpResult(String actionOpResult) {
        this.actionOpResult = actionOpResult;
    }
}
