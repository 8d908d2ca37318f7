/*
 * Holds the body of a received message: subject, content, sender and recipients, send time,
 * category, workspace, category-specific data, widgets and properties. Its constants give the sort
 * order and the action names used in requests. The getNeedReceipt helper handles messages that
 * come without properties. It shares the properties type with MessageCreateBean, so sending and
 * reading use the same shape.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 消息详情(MessageBean 的 detail)：标题、内容、收发人、时间等，由消息模块的界面读取。
 * 服务端格式 {subject,content,from{id,name},to[],timestamp,serviceId,workspaceId,workspaceName,
 * customData,widgets[],properties{needReceipt}}
 */
public class MessageDetailBean implements Serializable {

    /** 消息列表按时间倒序(列表请求的 q 参数) */
    public static final int ORDER_DESC = -1;

    /** 标记已读(请求的 action 参数，下同) */
    public static final String STATE_READED = "read";
    /** 同意 */
    public static final String STATE_ACCEPT = "accept";
    /** 拒绝 */
    public static final String STATE_REJECT = "reject";
    /** 回执 */
    public static final String STATE_RECEIPT = "receipt";

    private String subject;    //标题
    private String content;    //内容
    private User from;    //发件人
    private List<User> to;    //收件人
    /**
     * Defaults to 0 when absent, which MessageBean.getTime then formats as the epoch.
     */
    private long timestamp;    //发送时间(毫秒)
    private String serviceId;    //消息分类，MessageTypeBean.TYPE_*
    private String workspaceId;
    private String workspaceName;
    /**
     * Raw JSON text that this bean never parses; its layout depends on the category in serviceId.
     */
    private String customData;    //各分类自带的数据(JSON 文本)
    /**
     * Holds both action buttons and attachments; MessageWidget.type tells them apart.
     */
    private List<MessageWidget> widgets;    //操作按钮和附件
    private MessageCreateBean.PropertieBean properties;    //消息属性(是否需要回执)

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

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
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

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public List<MessageWidget> getWidgets() {
        return widgets;
    }

    public void setWidgets(List<MessageWidget> widgets) {
        this.widgets = widgets;
    }

    public MessageCreateBean.PropertieBean getProperties() {
        return properties;
    }

    public void setProperties(MessageCreateBean.PropertieBean properties) {
        this.properties = properties;
    }

    /**
     * 是否需要回执：1 需要，0 不需要
     */
    public int getNeedReceipt() {
        // A message that arrives without properties counts as not needing a receipt. For example,
        // if properties is null the result is 0; if properties.needReceipt is 1, the result is 1.
        return properties == null ? 0 : properties.needReceipt;
    }
}
