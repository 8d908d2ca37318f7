/*
 * Forms the request body for sending a private message. Every field is set through setters before
 * sending. The nested properties object is optional and only carries the receipt flag.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 发送私信的请求体：
 * {subject,content,from{id,name},to[{id,name}],type,channels,priority,widgets[],serviceId,serviceName,workspaceId,workspaceName,properties{needReceipt}}
 */
public class MessageCreateBean implements Serializable {

    private String subject;
    private String content;
    /**
     * Both the sender and the recipients use the same User type, which also appears in
     * MessageDetailBean.
     */
    private User from;
    private List<User> to;
    /**
     * These three ints default to 0 when left unset, so a caller that forgets one sends 0 rather
     * than omitting it.
     */
    private int type;
    private int channels;
    private int priority;
    private List<MessageWidget> widgets;    //附件
    private String serviceId;
    private String serviceName;
    private String workspaceId;
    private String workspaceName;
    /**
     * MessageDetailBean reuses this same nested type on the receiving side, and its getNeedReceipt
     * reads a null here as 0, meaning no receipt.
     */
    private PropertieBean properties;    //需要回执时才有

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public User getFrom() {
        return from;
    }

    public void setFrom(User from) {
        this.from = from;
    }

    public List<User> getTo() {
        return to;
    }

    public void setTo(List<User> to) {
        this.to = to;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public List<MessageWidget> getWidgets() {
        return widgets;
    }

    public void setWidgets(List<MessageWidget> widgets) {
        this.widgets = widgets;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
    }

    public PropertieBean getProperties() {
        return properties;
    }

    public void setProperties(PropertieBean properties) {
        this.properties = properties;
    }

    /**
     * 消息属性：needReceipt 为 1 时收件人需要回执
     */
    public static class PropertieBean implements Serializable {
        /**
         * A public field with no accessor, defaulting to 0.
         */
        public int needReceipt;
    }
}
