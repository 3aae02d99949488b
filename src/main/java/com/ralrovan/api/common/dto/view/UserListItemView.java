/*
 * One row of a user search result: id, avatar, nickname, country, and the relationship to the
 * current user given as both a code and a text.
 */
package com.ralrovan.api.common.dto.view;

/**
 * 用户搜索结果列表项
 */
public class UserListItemView {

    /**
     * 用户ID
     */
    private Integer userId;

    /**
     * 头像URL
     */
    private String userHead;

    /**
     * 昵称
     */
    private String userNickname;

    /**
     * 国家
     */
    private String country;

    /**
     * 与当前用户的关系：1 好友，2 关注，3 粉丝，4 无（Constants.RELATIONSHIP_*）
     */
    private Integer relationship;

    /**
     * 关系描述
     */
    private String relationshipDesc;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUserHead() {
        return userHead;
    }

    public void setUserHead(String userHead) {
        this.userHead = userHead;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Codes are 1 friend, 2 following, 3 follower and 4 none, matching the Constants.RELATIONSHIP_
     * values. A null value throws when it is unboxed in a switch.
     */
    public Integer getRelationship() {
        return relationship;
    }

    public void setRelationship(Integer relationship) {
        this.relationship = relationship;
    }

    /**
     * Set separately from the relationship code; this class does not derive one from the other.
     */
    public String getRelationshipDesc() {
        return relationshipDesc;
    }

    public void setRelationshipDesc(String relationshipDesc) {
        this.relationshipDesc = relationshipDesc;
    }
}
