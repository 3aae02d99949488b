/*
 * One group search result, with its id, name, description and whether the current user is a
 * member.
 */
package com.ralrovan.api.common.dto.view;

/**
 * 无约团搜索结果列表项
 */
public class GroupListItemView {

    /**
     * 群ID
     */
    private Integer groupId;

    /**
     * 群名称
     */
    private String groupName;

    /**
     * 群描述
     */
    private String groupDesc;

    /**
     * 是否群成员：0 否，1 是（Constants.IS_GROUP_MEMBER_*）
     */
    private Integer isGroupMember;

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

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
     * 0 means not a member and 1 means a member, matching the Constants.IS_GROUP_MEMBER_ values. A
     * null value throws when it is unboxed for comparison with an int constant.
     */
    public Integer getIsGroupMember() {
        return isGroupMember;
    }

    public void setIsGroupMember(Integer isGroupMember) {
        this.isGroupMember = isGroupMember;
    }
}
