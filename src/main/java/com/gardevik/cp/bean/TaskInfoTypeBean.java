/*
 * Holds one task type (a flow) as an id and name pair. Both stay null until their setters run.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 任务类型(流程)实体类
 */
public class TaskInfoTypeBean implements Serializable {

    private String id;
    private String name;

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
}
