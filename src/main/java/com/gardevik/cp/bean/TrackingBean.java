package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 追踪服务封装数据实体类
 */
public class TrackingBean implements Serializable{
    /**
     * With a field-based mapper, these short field names become the keys of each event, so
     * renaming a field changes the written key.
     */
    public String eid;//event id：         表示发生的事件，比如sendMsg（发送消息）等；
    public String mid;//module id：    表示事件发生的模块，一般为activity的名字，也可以为用户自行定义
    public String wt;//write time：       表示写入文件的时间（格式为“yyyy-MM-dd hh:mm:ss”）
    public String wexp;//write exception：    判定写入日志文件出现异常
    public String uid;//user id              当前用户的user id
    public String wid;//workspace id  当前用户的wsid
    public String deviceFlag;//deviceFlag      设备标志
    public String appVersion;
    public String appType;
}
