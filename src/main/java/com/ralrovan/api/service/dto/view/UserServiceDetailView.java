/*
 * Collects what is shown for one purchased service: its description, current stage and status, the
 * teacher and the student, each with name, head URL and country, the service's chat group, and the
 * ordered stage list as UserServiceStepListItemView items. The fields are independent: nothing
 * here ties currentStepName to an entry in stepList, so a producer that changes one must update
 * the other itself. The stage-list setter keeps the caller's List reference, so later edits to
 * that list show through getStepList.
 */
package com.ralrovan.api.service.dto.view;

import java.util.List;

/**
 * 用户服务详情
 */
public class UserServiceDetailView {

    /**
     * 服务名称
     */
    private String serviceName;

    /**
     * 服务分类名称
     */
    private String serviceCategoryName;

    /**
     * 服务描述
     */
    private String serviceDesc;

    /**
     * 发布时间（已格式化的字符串）
     */
    private String createTime;

    /**
     * 当前阶段名称
     */
    private String currentStepName;

    /**
     * 服务状态
     */
    private String userServiceStatus;

    /**
     * 老师用户ID
     */
    private Integer teacherUserId;

    /**
     * 老师昵称
     */
    private String teacherUserName;

    /**
     * 老师头像URL
     */
    private String teacherUserHead;

    /**
     * 老师国家
     */
    private String teacherUserCountryName;

    /**
     * 学生昵称
     */
    private String studentName;

    /**
     * 学生头像URL
     */
    private String studentUserHead;

    /**
     * 学生国家
     */
    private String studentUserCountryName;

    /**
     * 服务群ID
     */
    private Integer groupId;

    /**
     * 服务群名称
     */
    private String groupName;

    /**
     * 服务阶段列表
     */
    private List<UserServiceStepListItemView> stepList;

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

    public String getServiceDesc() {
        return serviceDesc;
    }

    public void setServiceDesc(String serviceDesc) {
        this.serviceDesc = serviceDesc;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * Holds only the stage name and no stage ID, so matching it to an entry of stepList can be
     * done only by name, and two stages with the same name can't be told apart this way.
     */
    public String getCurrentStepName() {
        return currentStepName;
    }

    public void setCurrentStepName(String currentStepName) {
        this.currentStepName = currentStepName;
    }

    public String getUserServiceStatus() {
        return userServiceStatus;
    }

    public void setUserServiceStatus(String userServiceStatus) {
        this.userServiceStatus = userServiceStatus;
    }

    /**
     * Unlike the student, the teacher is exposed with a user ID, so only the teacher side can be
     * identified by ID from this view.
     */
    public Integer getTeacherUserId() {
        return teacherUserId;
    }

    public void setTeacherUserId(Integer teacherUserId) {
        this.teacherUserId = teacherUserId;
    }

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

    public String getTeacherUserCountryName() {
        return teacherUserCountryName;
    }

    public void setTeacherUserCountryName(String teacherUserCountryName) {
        this.teacherUserCountryName = teacherUserCountryName;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getStudentUserHead() {
        return studentUserHead;
    }

    public void setStudentUserHead(String studentUserHead) {
        this.studentUserHead = studentUserHead;
    }

    public String getStudentUserCountryName() {
        return studentUserCountryName;
    }

    public void setStudentUserCountryName(String studentUserCountryName) {
        this.studentUserCountryName = studentUserCountryName;
    }

    public Integer getGroupId() {
        return groupId;
    }

    /**
     * groupId and groupName are set independently, so a null groupId with a non-null name, or the
     * reverse, can occur if the producer fills only one.
     */
    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the stored list, or null if none was set; its order is whatever order the producer
     * built it in, since nothing here sorts it.
     */
    public List<UserServiceStepListItemView> getStepList() {
        return stepList;
    }

    public void setStepList(List<UserServiceStepListItemView> stepList) {
        this.stepList = stepList;
    }
}
