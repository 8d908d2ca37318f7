/*
 * Models a markup comment together with its mentioned users and attachments, used both for
 * requests and for responses. Both the outer bean and the attachment type have a public isSelect
 * flag marked transient, which Java serialization skips, so selection never travels with the data.
 * All other fields are private and accessed only through getters and setters, with no checks. The
 * getters for the two lists return the same list objects.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 批注的一条评论(草稿或已发布)，收发都用这个格式：
 * {id,objectId,authorId,authorName,workspaceId,workspaceName,serviceId,serviceName,content,at[],link,customData,createTime,canDelete,attachments[]}
 */
public class MarkupCommentBean implements Serializable {

    /** 列表中是否选中(界面状态，不发给服务端) */
    public transient boolean isSelect;

    /**
     * Null on a comment that has not been saved yet.
     */
    private String id;
    /**
     * This key attaches the comment to its markup, so a wrong value files the comment under
     * another markup.
     */
    private String objectId;    //所评论的批注 id
    private String authorId;
    private String authorName;
    private String workspaceId;
    private String workspaceName;
    /**
     * Any value set here is stored as is; this bean does not enforce the fixed value.
     */
    private String serviceId;    //固定为 markup
    private String serviceName;
    private String content;    //评论内容
    /**
     * Stays null until set; each entry pairs a userId with a userName.
     */
    private List<AtUserBean> at;    //@ 的人
    private String link;    //批注所在文件的预览地址
    /**
     * Kept as raw text and never parsed here, so the listed keys are only a convention between the
     * code that writes the text and the code that reads it.
     */
    private String customData;    //JSON 文本：fileId、fileName、revisonId、markupId
    private String createTime;
    /**
     * Defaults to false when the response leaves it out.
     */
    private boolean canDelete;    //当前用户能否删除
    /**
     * Stays null until set; each entry is either a cloud file or an uploaded one.
     */
    private List<AttachmentsBean> attachments;    //附件

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<AtUserBean> getAt() {
        return at;
    }

    public void setAt(List<AtUserBean> at) {
        this.at = at;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public List<AttachmentsBean> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentsBean> attachments) {
        this.attachments = attachments;
    }

    /**
     * 评论中 @ 的人
     */
    public static class AtUserBean implements Serializable {

        /**
         * Identifies one mentioned user; the name is kept next to the id, so both must be set for
         * display.
         */
        private String userId;
        private String userName;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }
    }

    /**
     * 评论的附件：云端文件(fileId、workspaceId)或上传的文件，id 为附件 id
     */
    public static class AttachmentsBean implements Serializable {

        /** 列表中是否选中(界面状态，不发给服务端) */
        public transient boolean isSelect;

        /**
         * This is the attachment's own id, separate from fileId; a cloud attachment carries both,
         * while an uploaded one may have only this.
         */
        private String id;    //附件 id
        private String name;    //文件名
        private String fileId;    //云端文件 id
        private String workspaceId;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getWorkspaceId() {
            return workspaceId;
        }

        public void setWorkspaceId(String workspaceId) {
            this.workspaceId = workspaceId;
        }
    }
}
