/*
 * Describes one widget attached to a message, either an action button or an attachment, chosen by
 * type. The type-specific details stay as raw JSON text in style.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

/**
 * 消息中的控件：type 为 "1" 时是操作按钮(style 中 authApi、type(请求方法)、data)，
 * 为 "2" 时是附件(url 为预览地址，style 中 extension、fileId、workspaceId、versionIndex)。
 * style 为 JSON 文本
 */
public class MessageWidget implements Serializable {

    private String id;
    /**
     * Held as text, so checks must compare with "1" or "2" as strings, not as numbers.
     */
    private String type;    //1 操作，2 附件
    private String title;
    private String url;
    /**
     * Never parsed here; which keys it holds depends on type.
     */
    private String style;    //JSON 文本

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }
}
