/*
 * Holds one per-category unread count, together with the category names and the unread filter flag
 * that go with it.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 消息分类及其未读数：服务端按分类统计的一项 {service,count}。
 * service 为消息的 serviceId，取下面的 TYPE_* 之一
 */
public class MessageTypeBean implements Serializable {

    /** 私信 */
    public static final String TYPE_MESSAGE = "message";
    /** 任务 */
    public static final String TYPE_COQUI = "coqui";
    /** 批注 */
    public static final String TYPE_MARKUP = "markup";
    /** 工作台(加入项目的申请、邀请等) */
    public static final String TYPE_WORKSPACE = "workspace";
    /** 系统消息 */
    public static final String TYPE_SYSTEM = "system";
    /** 应用(表单) */
    public static final String TYPE_APPLICATION = "application";

    /** 统计时按未读状态过滤(消息状态的未读位) */
    public static final int FLAG_UNREAD = 1;

    private String service;    //消息分类，TYPE_*
    /**
     * Defaults to 0 when absent, so a missing category reads as having no unread messages.
     */
    private int count;    //未读数

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
