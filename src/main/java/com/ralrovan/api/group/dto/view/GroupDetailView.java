/*
 * Summary of one group: its name and description, plus three counts for members, activities and
 * shared files.
 */
package com.ralrovan.api.group.dto.view;

/**
 * 无约团详情
 */
public class GroupDetailView {

    /**
     * 群名称
     */
    private String groupName;

    /**
     * 群描述
     */
    private String groupDesc;

    /**
     * 成员数
     */
    private Integer memberCount;

    /**
     * 活动数
     */
    private Integer activityCount;

    /**
     * 共享文件数
     */
    private Integer shareCount;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupDesc() {
        return groupDesc;
    }

    public void setGroupDesc(String groupDesc) {
        this.groupDesc = groupDesc;
    }

    /**
     * Counts are Integers and may be null. Unboxing a null count into an int throws a
     * NullPointerException, so check it before arithmetic or display.
     */
    public Integer getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(Integer memberCount) {
        this.memberCount = memberCount;
    }

    public Integer getActivityCount() {
        return activityCount;
    }

    public void setActivityCount(Integer activityCount) {
        this.activityCount = activityCount;
    }

    /**
     * Number of shared files as received; nothing here computes it.
     */
    public Integer getShareCount() {
        return shareCount;
    }

    public void setShareCount(Integer shareCount) {
        this.shareCount = shareCount;
    }
}
