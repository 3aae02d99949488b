/*
 * Describes one service the user holds. It joins the service's name and category with both
 * parties, a teacher and an owner, each shown by a name and a head-image URL, plus progress,
 * status and a purchase-time value. Progress and status are plain strings, so no percentage
 * arithmetic or status mapping happens in this class. Each getter returns exactly what its setter
 * last stored.
 */
package com.ralrovan.api.service.dto.view;

/**
 * 我的服务列表项
 */
public class MyServiceListItemView {

    /**
     * 用户服务ID
     */
    private Integer userServiceId;

    /**
     * 服务名称
     */
    private String serviceName;

    /**
     * 服务分类名称
     */
    private String serviceCategoryName;

    /**
     * 老师昵称，未分配老师时为 null
     */
    private String teacherUserName;

    /**
     * 老师头像URL
     */
    private String teacherUserHead;

    /**
     * 学生（购买者）昵称
     */
    private String ownerUserName;

    /**
     * 学生（购买者）头像URL
     */
    private String ownerUserHead;

    /**
     * 进度（已格式化的字符串）
     */
    private String serviceStepPercent;

    /**
     * 服务状态
     */
    private String userServiceStatus;

    /**
     * 购买时间（毫秒数），加载更多时作为 time 参数
     */
    private Long createTimeUtime;

    public Integer getUserServiceId() {
        return userServiceId;
    }

    public void setUserServiceId(Integer userServiceId) {
        this.userServiceId = userServiceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceCategoryName() {
        return serviceCategoryName;
    }

    public void setServiceCategoryName(String serviceCategoryName) {
        this.serviceCategoryName = serviceCategoryName;
    }

    /**
     * A consumer that displays the teacher should check this for null before use, since the value
     * is returned unchanged with no placeholder.
     */
    public String getTeacherUserName() {
        return teacherUserName;
    }

    public void setTeacherUserName(String teacherUserName) {
        this.teacherUserName = teacherUserName;
    }

    public String getTeacherUserHead() {
        return teacherUserHead;
    }

    public void setTeacherUserHead(String teacherUserHead) {
        this.teacherUserHead = teacherUserHead;
    }

    public String getOwnerUserName() {
        return ownerUserName;
    }

    public void setOwnerUserName(String ownerUserName) {
        this.ownerUserName = ownerUserName;
    }

    public String getOwnerUserHead() {
        return ownerUserHead;
    }

    public void setOwnerUserHead(String ownerUserHead) {
        this.ownerUserHead = ownerUserHead;
    }

    /**
     * Returns the progress as ready-made text; a caller that needs a number must parse it itself.
     */
    public String getServiceStepPercent() {
        return serviceStepPercent;
    }

    public void setServiceStepPercent(String serviceStepPercent) {
        this.serviceStepPercent = serviceStepPercent;
    }

    public String getUserServiceStatus() {
        return userServiceStatus;
    }

    public void setUserServiceStatus(String userServiceStatus) {
        this.userServiceStatus = userServiceStatus;
    }

    /**
     * Returns a boxed Long that stays null until set; unboxing it for a time parameter without a
     * null check would throw a NullPointerException.
     */
    public Long getCreateTimeUtime() {
        return createTimeUtime;
    }

    public void setCreateTimeUtime(Long createTimeUtime) {
        this.createTimeUtime = createTimeUtime;
    }
}
