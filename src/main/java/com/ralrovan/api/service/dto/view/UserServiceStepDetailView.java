/*
 * Describes one stage of a purchased service in detail: its name, status, start time and planned
 * length, the files shared in it as UserServiceStepShareListItemView items, and the evaluation
 * state and content. The evaluation time, text and score are set separately from evaluateFlag, so
 * nothing here keeps them consistent with it. The shareFiles setter keeps the caller's list
 * reference rather than a copy.
 */
package com.ralrovan.api.service.dto.view;

import java.util.List;

/**
 * 用户服务阶段详情
 */
public class UserServiceStepDetailView {

    /**
     * 阶段名称
     */
    private String stepName;

    /**
     * 阶段状态
     */
    private String stepStatus;

    /**
     * 开始时间（已格式化的字符串）
     */
    private String stepTime;

    /**
     * 预计花费时间（分钟）
     */
    private Integer stepPeriod;

    /**
     * 阶段共享文件
     */
    private List<UserServiceStepShareListItemView> shareFiles;

    /**
     * 评价标志：1 可评价，2 已评价，3 不显示评价区域
     */
    private Integer evaluateFlag;

    /**
     * 评价时间（已格式化的字符串）
     */
    private String evaluationTime;

    /**
     * 评价内容
     */
    private String evaluation;

    /**
     * 评分
     */
    private Integer score;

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

    /**
     * Returns minutes as a boxed Integer, so a value of 90 means an hour and a half; it is null
     * until set.
     */
    public Integer getStepPeriod() {
        return stepPeriod;
    }

    public void setStepPeriod(Integer stepPeriod) {
        this.stepPeriod = stepPeriod;
    }

    public List<UserServiceStepShareListItemView> getShareFiles() {
        return shareFiles;
    }

    public void setShareFiles(List<UserServiceStepShareListItemView> shareFiles) {
        this.shareFiles = shareFiles;
    }

    public Integer getEvaluateFlag() {
        return evaluateFlag;
    }

    public void setEvaluateFlag(Integer evaluateFlag) {
        this.evaluateFlag = evaluateFlag;
    }

    public String getEvaluationTime() {
        return evaluationTime;
    }

    public void setEvaluationTime(String evaluationTime) {
        this.evaluationTime = evaluationTime;
    }

    public String getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(String evaluation) {
        this.evaluation = evaluation;
    }

    /**
     * Returns the score unchecked; no range is enforced here, so any Integer, including a negative
     * value or null, passes through.
     */
    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }
}
