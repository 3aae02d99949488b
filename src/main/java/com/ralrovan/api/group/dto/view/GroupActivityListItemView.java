/*
 * Holds one row of a group's activity list as a mutable bean. It carries the activity's ID, name,
 * creator nickname, time, address, short description, member count and whether the viewer is a
 * member. Every value is a wrapper type or a String, so any of them may be null until set. No
 * value is parsed or checked here.
 */
package com.ralrovan.api.group.dto.view;

/**
 * 无约团活动列表项
 */
public class GroupActivityListItemView {

    /**
     * 活动ID
     */
    private Integer activityId;

    /**
     * 活动主题
     */
    private String activityName;

    /**
     * 活动发起者昵称
     */
    private String creatorUserNickname;

    /**
     * 活动时间
     */
    private String activityTime;

    /**
     * 活动地址（活动发生地点）
     */
    private String activityAddress;

    /**
     * 活动细节描述
     */
    private String activityDescSummary;

    /**
     * 活动成员数
     */
    private Integer activityMemberCount;

    /**
     * 是否活动成员
     */
    private Boolean isActivityMember;

    public Integer getActivityId() {
        return activityId;
    }

    public void setActivityId(Integer activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getCreatorUserNickname() {
        return creatorUserNickname;
    }

    public void setCreatorUserNickname(String creatorUserNickname) {
        this.creatorUserNickname = creatorUserNickname;
    }

    /**
     * The time is kept as a String, so its format is whatever the code filling this row chose;
     * nothing here parses or validates it.
     */
    public String getActivityTime() {
        return activityTime;
    }

    public void setActivityTime(String activityTime) {
        this.activityTime = activityTime;
    }

    public String getActivityDescSummary() {
        return activityDescSummary;
    }

    public void setActivityDescSummary(String activityDescSummary) {
        this.activityDescSummary = activityDescSummary;
    }

    public String getActivityAddress() {
        return activityAddress;
    }

    public void setActivityAddress(String activityAddress) {
        this.activityAddress = activityAddress;
    }

    /**
     * An Integer rather than an int, so a missing count shows up as null, not 0.
     */
    public Integer getActivityMemberCount() {
        return activityMemberCount;
    }

    public void setActivityMemberCount(Integer activityMemberCount) {
        this.activityMemberCount = activityMemberCount;
    }

    /**
     * Because the field is a Boolean with a getIs/setIs pair, bean introspection names the
     * property isActivityMember, and a null value means unknown rather than false.
     */
    public Boolean getIsActivityMember() {
        return isActivityMember;
    }

    public void setIsActivityMember(Boolean isActivityMember) {
        this.isActivityMember = isActivityMember;
    }
}
