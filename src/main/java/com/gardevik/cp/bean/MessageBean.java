/*
 * Represents one inbox or outbox message. The id, the state text, a nested detail object and a
 * list of receipt holders sit alongside public list-editing fields. The convenience getters read
 * from detail and handle its absence differently: subject and content come back null, while time
 * comes back as an empty string.
 */
package com.gardevik.cp.bean;

import com.gardevik.cp.util.DateUtil;

import java.io.Serializable;
import java.util.List;

/**
 * 消息实体类(收件箱、发件箱的一条消息)
 * 服务端格式 {id,state,detail{subject,content,from,to,timestamp,...},receipts[]}。
 * state 为数字文本，按位记录状态：未读 1、已读 2、已接受 16、已拒绝 32、已回执 64，
 * 各界面改状态后直接 setState 写回。
 */
public class MessageBean implements Serializable {

    private String id;
    /**
     * Kept as text, so any bit test first needs parsing to an integer; this bean does not parse
     * it.
     */
    private String state;
    private MessageDetailBean detail;
    private List<ReceipterBean> receipts;   //回执人列表(需要回执的私信)

    /**
     * Unlike the transient flags in MarkupCommentBean, these two are not transient, so Java
     * serialization keeps them.
     */
    public boolean isSelect;    //列表编辑模式下是否选中(界面状态)
    public int position;        //选中时在列表中的位置(界面状态)

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public MessageDetailBean getDetail() {
        return detail;
    }

    public void setDetail(MessageDetailBean detail) {
        this.detail = detail;
    }

    public List<ReceipterBean> getReceipts() {
        return receipts;
    }

    public void setReceipts(List<ReceipterBean> receipts) {
        this.receipts = receipts;
    }

    /**
     * 详情中的标题，没有详情时为 null
     */
    public String getSubject() {
        return detail == null ? null : detail.getSubject();
    }

    /**
     * 详情中的内容，没有详情时为 null
     */
    public String getContent() {
        return detail == null ? null : detail.getContent();
    }

    /**
     * 发送时间，格式 yyyy-MM-dd HH:mm，没有详情时为 ""
     */
    public String getTime() {
        // The formatting is left to DateUtil with this pattern; returning "" instead of null lets
        // callers display the result directly.
        return detail == null ? "" : DateUtil.getDateString(detail.getTimestamp(), "yyyy-MM-dd HH:mm");
    }

    /**
     * 回执人：acknowledged 为是否已回执，time 为回执时间(毫秒，未回执时为 0)
     */
    public static class ReceipterBean implements Serializable {
        public String userName;
        public boolean acknowledged;
        /**
         * Only meaningful when acknowledged is true.
         */
        public long time;
    }
}
