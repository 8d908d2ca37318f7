/*
 * Describes one task action as a code string, a button title, confirmation settings, an
 * after-click mode and an optional list of nested actions. The CODE_ constants hold the code
 * strings the class defines. Each private field has a plain getter and setter that store values
 * without checks or copies.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 任务状态操作Action实体类
 */
public class TaskActionBean implements Serializable {
    public static final String CODE_PASS = "actPass";   //同意
    public static final String CODE_REJECT = "actReject";   //驳回
    public static final String CODE_END = "actTermination"; //结束任务
    public static final String CODE_EXPORT_PDF = "actTermination"; //导出PDF
    public static final String CODE_TRANSFER = "actTransfer"; //任务移交

    public static final String CODE_REJECT_CREATOR = "actRejectFirst"; //驳回任务创建者
    public static final String CODE_REJECT_PRE = "actRejectPrestep"; //驳回上一步

    public static final String CODE_NEXT_STEP = "actToNextPhase"; //进入下步

    public static final String CODE_DELETE = "actDeleteTask"; //任务删除
    public static final String CODE_ARCHIVE = "actArchive"; //任务归档
    public static final String CODE_PUBLIC = "actPublish"; //发布草稿任务



    private String code;    //code 是对应接口的标示
    private String title;   //按钮名称
    /**
     * needConfirm and confirmText are set separately; nothing here requires confirmText to be
     * filled when needConfirm is true.
     */
    private boolean needConfirm;    //是否需要确认操作
    private String confirmText;  //需要确认的文字
    /**
     * setAfterClickType accepts any int; a value outside 0 to 3 is stored as given.
     */
    private int afterClickType;  //点击之后url响应之后的操作 0.--什么都不操作  1.--刷新task流程 2.--跳页 3.--成功之后finish这个页面
    private boolean directSubmit; //是否直接提交
    /**
     * Each entry is a TaskActionBean again, so actions nest to any depth; null until set, and
     * setSubActionList stores the caller's list itself.
     */
    private List<TaskActionBean> subActionList;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isNeedConfirm() {
        return needConfirm;
    }

    public void setNeedConfirm(boolean needConfirm) {
        this.needConfirm = needConfirm;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public int getAfterClickType() {
        return afterClickType;
    }

    public void setAfterClickType(int afterClickType) {
        this.afterClickType = afterClickType;
    }

    public boolean isDirectSubmit() {
        return directSubmit;
    }

    public void setDirectSubmit(boolean directSubmit) {
        this.directSubmit = directSubmit;
    }

    public List<TaskActionBean> getSubActionList() {
        return subActionList;
    }

    public void setSubActionList(List<TaskActionBean> subActionList) {
        this.subActionList = subActionList;
    }
}
