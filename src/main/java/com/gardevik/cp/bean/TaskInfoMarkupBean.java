package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 任务关联的 markup(批注)
 * 目前只作为 TaskService 解析结果的类型，没有调用方读取其中的字段。
 */
public class TaskInfoMarkupBean implements Serializable {
}
