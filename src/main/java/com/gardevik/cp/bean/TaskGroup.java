/*
 * Holds a task group with its counts and phases, all fixed by the eight-argument constructor.
 * There are no setters, so updated counts need a new TaskGroup.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 任务组：名称、描述、任务数统计(总数、已完成、待办、延期)和各阶段
 */
public class TaskGroup implements Serializable {

	private String id;
	private String name;
	private String desc;
	private int taskCount; // 任务总数
	private int finished; // 已完成数
	private int todoTask; // 待办数
	private int delay; // 延期数
	/**
	 * The list passed to the constructor is stored as is, so later changes to it by the caller
	 * show through getPeriods.
	 */
	private List<Period> periods; // 任务组的阶段

	public TaskGroup(String id, String name, String desc, int taskCount, int finished, int todoTask, int delay, List<Period> periods) {
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.taskCount = taskCount;
		this.finished = finished;
		this.todoTask = todoTask;
		this.delay = delay;
		this.periods = periods;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public int getTaskCount() {
		return taskCount;
	}

	public int getFinished() {
		return finished;
	}

	public int getTodoTask() {
		return todoTask;
	}

	public int getDelay() {
		return delay;
	}

	public List<Period> getPeriods() {
		return periods;
	}
}
