/*
 * Pairs a flag on whether steps can be shown with a list of TaskInfoProgressBean entries; the list
 * is null until set, and setProgressList keeps the caller's list itself.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 任务流程流转详情数据实体
 */
public class TaskInfoProceedBean implements Serializable {
    private boolean canShowStep;
    private List<TaskInfoProgressBean> progressList;

    public boolean isCanShowStep() {
        return canShowStep;
    }

    public void setCanShowStep(boolean canShowStep) {
        this.canShowStep = canShowStep;
    }

    public List<TaskInfoProgressBean> getProgressList() {
        return progressList;
    }

    public void setProgressList(List<TaskInfoProgressBean> progressList) {
        this.progressList = progressList;
    }
}
