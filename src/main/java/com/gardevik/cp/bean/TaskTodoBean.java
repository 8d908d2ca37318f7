/*
 * Holds one to-do item from the older interface: id, name and a completion state.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 任务待办事项(旧接口)
 */
public class TaskTodoBean implements Serializable {

    private String id;
    private String name;
    /**
     * An int rather than a boolean. The default 0 reads as not done, and values other than 0 or 1
     * have no meaning defined here.
     */
    private int state;  //1 已完成，0 未完成

    public TaskTodoBean() {
    }

    public TaskTodoBean(String id, String name, int state) {
        this.id = id;
        this.name = name;
        this.state = state;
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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
