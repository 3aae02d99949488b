/*
 * Describes one stage in a service's stage list with its ID, name, status, start time and planned
 * minutes. Compared with UserServiceStepDetailView, it adds stepId and drops the shared files and
 * evaluation fields.
 */
package com.ralrovan.api.service.dto.view;

/**
 * 用户服务阶段列表项
 */
public class UserServiceStepListItemView {

    /**
     * 阶段ID
     */
    private Integer stepId;

    /**
     * 阶段名称
     */
    private String stepName;

    /**
     * 阶段状态
     */
    private String stepStatus;

    /**
     * 开始时间（已格式化的字符串），未设定时为 null
     */
    private String stepTime;

    /**
     * 预计花费时间（分钟），未设定时为 null
     */
    private Integer stepPeriod;

    /**
     * UserServiceStepDetailView has no ID field, so of these two stage views only this one
     * identifies the stage.
     */
    public Integer getStepId() {
        return stepId;
    }

    public void setStepId(Integer stepId) {
        this.stepId = stepId;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(String stepStatus) {
        this.stepStatus = stepStatus;
    }

    public String getStepTime() {
        return stepTime;
    }

    public void setStepTime(String stepTime) {
        this.stepTime = stepTime;
    }

    public Integer getStepPeriod() {
        return stepPeriod;
    }

    public void setStepPeriod(Integer stepPeriod) {
        this.stepPeriod = stepPeriod;
    }
}
