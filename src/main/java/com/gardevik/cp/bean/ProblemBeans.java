/*
 * Holds one problem record: title, integer state, priority, deadline and creation time as strings,
 * a privacy flag, a drawing reference with a position, a creator, executors, attachments and a
 * period list. The three list fields start as empty ArrayLists, so their getters return non-null
 * lists unless a setter was handed null. Setters store the given list reference and getters return
 * the live list, so changes made on either side show in the bean. Because the class is
 * Serializable, any User, CoordinateAxis, TaskAttachmentBean or Period it references must itself
 * be serializable for Java serialization to succeed.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProblemBeans implements Serializable {

    private String id;
    /**
     * Defaults to 0 until setState() is called.
     */
    private int state;//任务状态
    private String priority;//优先级
    private String problemTitle;//标题
    /**
     * Stored as a string; nothing here parses or checks it as a date.
     */
    private String problemEndTime;//截止时间
    private boolean isPrivacy; //是否私有

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    private String thumbnailUrl;//缩略图

    public List<User> getExecutorList() {
        return executorList;
    }

    public void setExecutorList(List<User> executorList) {
        this.executorList = executorList;
    }

    /**
     * Starts as an empty list so callers can add executors without a null check;
     * setExecutorList(null) removes that guarantee.
     */
    private List<User> executorList=new ArrayList<>();//负责人群组

    /**
     * A plain string stored apart from the creator User field; nothing here keeps the two in step.
     */
    private String problemCreator;
    private String problemCreateTime;//创建时间

    public String getBluePrintName() {
        return bluePrintName;
    }

    public void setBluePrintName(String bluePrintName) {
        this.bluePrintName = bluePrintName;
    }

    private String bluePrintName;
    private String bluePrintFileId; //图纸文件id
    /**
     * Kept as a string, separate from coordinateAxis; neither is derived from the other here.
     */
    private String problemPlace;//位置坐标
    private String descption;
    private CoordinateAxis coordinateAxis;
    private User creator;//创建者
    /**
     * Like executorList and periodList, starts empty rather than null.
     */
    private List<TaskAttachmentBean> attachments=new ArrayList<>();
    private List<Period> periodList=new ArrayList<>();
    private String phaseId;

    public String getProblemTitle() {
        return problemTitle;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getProblemEndTime() {
        return problemEndTime;
    }

    public void setProblemEndTime(String problemEndTime) {
        this.problemEndTime = problemEndTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isPrivacy() {
        return isPrivacy;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getProblemCreator() {
        return problemCreator;
    }

    public void setProblemCreator(String problemCreator) {
        this.problemCreator = problemCreator;
    }

    public String getProblemPlace() {
        return problemPlace;
    }

    public void setProblemPlace(String problemPlace) {
        this.problemPlace = problemPlace;
    }

    public String getProblemCreateTime() {
        return problemCreateTime;
    }

    public void setProblemCreateTime(String problemCreateTime) {
        this.problemCreateTime = problemCreateTime;
    }

    public void setProblemTitle(String problemTitle) {
        this.problemTitle = problemTitle;
    }

    public void setPrivacy(boolean privacy) {
        isPrivacy = privacy;
    }

    public String getDescption() {
        return descption;
    }

    public void setDescption(String descption) {
        this.descption = descption;
    }

    public CoordinateAxis getCoordinateAxis() {
        return coordinateAxis;
    }

    public void setCoordinateAxis(CoordinateAxis coordinateAxis) {
        this.coordinateAxis = coordinateAxis;
    }

    public String getBluePrintFileId() {
        return bluePrintFileId;
    }

    public void setBluePrintFileId(String bluePrintFileId) {
        this.bluePrintFileId = bluePrintFileId;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public List<TaskAttachmentBean> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<TaskAttachmentBean> attachments) {
        this.attachments = attachments;
    }

    public String getPhaseId() {
        return phaseId;
    }

    public void setPhaseId(String phaseId) {
        this.phaseId = phaseId;
    }

    public List<Period> getPeriodList() {
        return periodList;
    }

    public void setPeriodList(List<Period> periodList) {
        this.periodList = periodList;
    }

}
