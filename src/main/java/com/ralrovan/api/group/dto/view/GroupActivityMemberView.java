/*
 * One member shown on an activity detail: avatar URL, nickname, country name and subject, all
 * strings. Unlike GroupMemberView it has no user id, so this object alone cannot identify the
 * member.
 */
package com.ralrovan.api.group.dto.view;

/**
 * 无约团活动成员
 */
public class GroupActivityMemberView {

    /**
     * 头像URL
     */
    private String userHead;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * 国家
     */
    private String countryName;

    /**
     * 专业
     */
    private String specializedSubject;

    public String getUserHead() {
        return userHead;
    }

    public void setUserHead(String userHead) {
        this.userHead = userHead;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getSpecializedSubject() {
        return specializedSubject;
    }

    public void setSpecializedSubject(String specializedSubject) {
        this.specializedSubject = specializedSubject;
    }
}
