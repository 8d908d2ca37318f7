package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 任务待办事项(pitem)
 * 目前只作为 TaskService 解析结果的类型，没有调用方读取其中的字段。
 */
public class TaskInfoTodoBean implements Serializable {
}
