/*
 * Wraps a single TaskAction in a public field named map.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 请求数据请修改后提交
 */
public class TaskActionRequest implements Serializable{
    public TaskAction map;
}
