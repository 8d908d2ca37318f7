/*
 * Holds the full detail of one task for display. It has plain getters and setters only, nothing
 * derived or validated, so every field is whatever the last setter stored.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 任务详情：描述、创建人、时间(毫秒字符串)、优先级、公开/私密、各项计数、执行人、关注人、可执行的动作及所在阶段
 */
public class TaskDetails implements Serializable {

	private String id;
	private String desc;
	private User creator; // 创建人
	private String createTime;
	private String startTime;
	private String endTime;
	private String priority; // 优先级 "1"~"3"
	/**
	 * A boolean here, whereas TaskInfoBean holds a similar setting as an int visibility of 1 or 2.
	 */
	private boolean privacy; // true 为私密
	/**
	 * The three counts default to 0 when never set, so a real 0 cannot be told apart from missing
	 * data.
	 */
	private int checklistCount; // 待办项数
	private int attachmentCount; // 附件数
	private int commentCount; // 评论数
	/**
	 * Both user lists are null until set, so callers must check before iterating.
	 */
	private List<User> executorList; // 执行人
	private List<User> observerList; // 关注人
	/**
	 * Uses the older TaskAction type, not the TaskActionBean list that TaskInfoBean uses.
	 */
	private List<TaskAction> actionList; // 可执行的动作
	/**
	 * phaseId and phaseName are set separately, and nothing here keeps them in step.
	 */
	private String phaseId; // 所在阶段
	private String phaseName;
	/**
	 * taskSetName and taskSetId are likewise independent; setting one leaves the other as it was.
	 */
	private String taskSetName; // 所属任务组名称
	private String taskSetId; // 所属任务组ID

	public TaskDetails() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public User getCreator() {
		return creator;
	}

	public void setCreator(User creator) {
		this.creator = creator;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public boolean isPrivacy() {
		return privacy;
	}

	public void setPrivacy(boolean privacy) {
		this.privacy = privacy;
	}

	public int getChecklistCount() {
		return checklistCount;
	}

	public void setChecklistCount(int checklistCount) {
		this.checklistCount = checklistCount;
	}

	public int getAttachmentCount() {
		return attachmentCount;
	}

	public void setAttachmentCount(int attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public List<User> getExecutorList() {
		return executorList;
	}

	public void setExecutorList(List<User> executorList) {
		this.executorList = executorList;
	}

	public List<User> getObserverList() {
		return observerList;
	}

	public void setObserverList(List<User> observerList) {
		this.observerList = observerList;
	}

	public List<TaskAction> getActionList() {
		return actionList;
	}

	public void setActionList(List<TaskAction> actionList) {
		this.actionList = actionList;
	}

	public String getPhaseId() {
		return phaseId;
	}

	public void setPhaseId(String phaseId) {
		this.phaseId = phaseId;
	}

	public String getPhaseName() {
		return phaseName;
	}

	public void setPhaseName(String phaseName) {
		this.phaseName = phaseName;
	}

	public String getTaskSetName() {
		return taskSetName;
	}

	public void setTaskSetName(String taskSetName) {
		this.taskSetName = taskSetName;
	}
	public String getTaskSetId() {
		return taskSetId;
	}

	public void setTaskSetId(String taskSetId) {
		this.taskSetId = taskSetId;
	}
}
