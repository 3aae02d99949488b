/*
 * One group in the current user's group list: id, name, description, creator, the type as both a
 * code and a name, and the join time as a preformatted string.
 */
package com.ralrovan.api.contact.dto.view;

/**
 * 我的群列表项
 */
public class ContactGroupListItemView {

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
     * 创建者用户ID
     */
    private Integer creatorUserId;

    /**
     * 群类型代码
     */
    private Integer groupTypeCode;

    /**
     * 群类型
     */
    private String groupType;

    /**
     * 加入时间（已格式化的字符串）
     */
    private String joinTime;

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
     * Comparing this with the current user's id tells whether that user created the group. Both
     * are Integers, so compare them with equals.
     */
    public Integer getCreatorUserId() {
        return creatorUserId;
    }

    public void setCreatorUserId(Integer creatorUserId) {
        this.creatorUserId = creatorUserId;
    }

    /**
     * The code and the type name are set separately, and nothing here keeps them consistent.
     */
    public Integer getGroupTypeCode() {
        return groupTypeCode;
    }

    public void setGroupTypeCode(Integer groupTypeCode) {
        this.groupTypeCode = groupTypeCode;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    /**
     * Already formatted text, shown as received.
     */
    public String getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(String joinTime) {
        this.joinTime = joinTime;
    }
}
