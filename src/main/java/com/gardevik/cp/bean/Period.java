/*
 * Holds one task phase as three strings fixed in the constructor. There are getters but no
 * setters, so a Period never changes after it is built.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 任务(问题)的阶段：id、名称和类型
 */
public class Period implements Serializable {

    private String id;
    private String name;
    private String type;

    public Period(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
