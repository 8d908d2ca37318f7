/*
 * Carries one page of markups for a file: a total count and the list of markup details on that
 * page. The nested detail type holds everything one markup row needs, including the file it
 * belongs to, its version, its open or closed state, its creator, whether the user may delete it
 * and its comment count. Everything is set and read through plain accessors, with no checks.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 文件的批注列表(一页)：{total,list[MarkupDetailsBean]}
 */
public class MarkupBean implements Serializable {

    /**
     * The total is stored apart from the list, and nothing here ties it to list.size(), so paging
     * logic should rely on total.
     */
    private int total;
    /**
     * Stays null until set, and the getter returns this same list, so changes a caller makes to it
     * show up in the bean.
     */
    private List<MarkupDetailsBean> list;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<MarkupDetailsBean> getList() {
        return list;
    }

    public void setList(List<MarkupDetailsBean> list) {
        this.list = list;
    }

    /**
     * 一条批注：所在文件、版本、状态、创建人、说明和评论数
     */
    public static class MarkupDetailsBean implements Serializable {

        private String markupId;    //批注 id
        /**
         * Name and subjectType are stored separately, so showing the full file name means putting
         * the two back together.
         */
        private String name;    //所在文件名(不含扩展名)
        private String subjectType;    //所在文件的类型(扩展名)
        /**
         * There are two version fields, text subjectVersion and numeric rev, and nothing here
         * links them; each is filled on its own.
         */
        private String subjectVersion;    //所在文件的版本
        private String fileId;
        private String workspaceId;
        private int rev;    //版本号
        /**
         * Only 0 and 1 carry meaning; no other value is rejected, and an unset bean reads as 0,
         * which means open.
         */
        private int state;    //0 打开，1 关闭
        /**
         * An unset bean reads false, so deletion stays unavailable unless it is explicitly
         * granted.
         */
        private boolean canDelete;    //当前用户能否删除
        private String creatorId;
        private String creatorName;
        private String createTime;
        private String description;    //批注说明
        /**
         * Defaults to 0 when unset, so a missing count looks the same as no comments.
         */
        private int commentNum;    //评论数

        public String getMarkupId() {
            return markupId;
        }

        public void setMarkupId(String markupId) {
            this.markupId = markupId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSubjectType() {
            return subjectType;
        }

        public void setSubjectType(String subjectType) {
            this.subjectType = subjectType;
        }

        public String getSubjectVersion() {
            return subjectVersion;
        }

        public void setSubjectVersion(String subjectVersion) {
            this.subjectVersion = subjectVersion;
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

        public int getRev() {
            return rev;
        }

        public void setRev(int rev) {
            this.rev = rev;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public boolean isCanDelete() {
            return canDelete;
        }

        public void setCanDelete(boolean canDelete) {
            this.canDelete = canDelete;
        }

        public String getCreatorId() {
            return creatorId;
        }

        public void setCreatorId(String creatorId) {
            this.creatorId = creatorId;
        }

        public String getCreatorName() {
            return creatorName;
        }

        public void setCreatorName(String creatorName) {
            this.creatorName = creatorName;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getCommentNum() {
            return commentNum;
        }

        public void setCommentNum(int commentNum) {
            this.commentNum = commentNum;
        }
    }
}
