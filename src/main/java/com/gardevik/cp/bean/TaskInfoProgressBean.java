/*
 * Holds one phase of a task flow for a progress view: id, name, state code, operation records and
 * phase users. userList starts as an empty list rather than null. The public isRefreshedUsers flag
 * starts false and tells whether that list already holds server data.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 任务流程阶段实体类
 */
public class TaskInfoProgressBean implements Serializable {

    private String phaseId;     //"start_id" 开始，"end" 结束
    private String phaseName;
    private int state;      //阶段状态：2、4、16 各有颜色，其余显示为灰色
    /**
     * Null until set, unlike userList, so it must be checked before iterating.
     */
    private List<TaskInfoProgressOpBean> operations;    //本阶段的操作记录
    /**
     * Starts empty so it can be iterated before any fetch. setUserList can still replace it with
     * null.
     */
    private List<TaskInfoUserDetailBean> userList = new ArrayList<TaskInfoUserDetailBean>();  //本阶段人员

    /**
     * 本阶段人员是否已经取过(userList 已是服务端的数据)
     */
    public boolean isRefreshedUsers;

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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public List<TaskInfoProgressOpBean> getOperations() {
        return operations;
    }

    public void setOperations(List<TaskInfoProgressOpBean> operations) {
        this.operations = operations;
    }

    public List<TaskInfoUserDetailBean> getUserList() {
        return userList;
    }

    public void setUserList(List<TaskInfoUserDetailBean> userList) {
        this.userList = userList;
    }
}
