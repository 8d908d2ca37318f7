/*
 * Forms a tree: each node holds one TaskInfoTypeBean in data and child nodes of this same class in
 * items, which stays null until set.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 我的任务类型(待办or草稿...)的实体类
 */
public class TaskTypeBean implements Serializable {
    private TaskInfoTypeBean data;
    private List<TaskTypeBean> items;

    public void setData(TaskInfoTypeBean data) {
        this.data = data;
    }

    public TaskInfoTypeBean getData() {
        return data;
    }

    public void setItems(List<TaskTypeBean> items) {
        this.items = items;
    }

    public List<TaskTypeBean> getItems() {
        return items;
    }
}
