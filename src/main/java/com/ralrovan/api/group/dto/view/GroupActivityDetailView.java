/*
 * Details of one group activity: theme, time, address and description as strings, the creator's
 * nickname, a preformatted creation time, and the members as GroupActivityMemberView items.
 */
package com.ralrovan.api.group.dto.view;

import java.util.List;

/**
 * 无约团活动详情
 */
public class GroupActivityDetailView {

    /**
     * 活动主题
     */
    private String activityName;

    /**
     * 活动时间
     */
    private String activityTime;

    /**
     * 活动地址
     */
    private String activityAddress;

    /**
     * 活动描述
     */
    private String activityDesc;

    /**
     * 发起者昵称
     */
    private String creatorUserNickname;

    /**
     * 创建时间（已格式化的字符串）
     */
    private String createTime;

    /**
     * 活动成员
     */
    private List<GroupActivityMemberView> members;

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /**
     * A plain string that is not parsed here, so it is shown exactly as received.
     */
    public String getActivityTime() {
        return activityTime;
    }

    public void setActivityTime(String activityTime) {
        this.activityTime = activityTime;
    }

    public String getActivityAddress() {
        return activityAddress;
    }

    public void setActivityAddress(String activityAddress) {
        this.activityAddress = activityAddress;
    }

    public String getActivityDesc() {
        return activityDesc;
    }

    public void setActivityDesc(String activityDesc) {
        this.activityDesc = activityDesc;
    }

    public String getCreatorUserNickname() {
        return creatorUserNickname;
    }

    public void setCreatorUserNickname(String creatorUserNickname) {
        this.creatorUserNickname = creatorUserNickname;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it are visible to later
     * callers. It may be null.
     */
    public List<GroupActivityMemberView> getMembers() {
        return members;
    }

    public void setMembers(List<GroupActivityMemberView> members) {
        this.members = members;
    }
}
