/*
 * Holds a login result: the user id, access token, nickname, avatar URL and push-notification
 * setting. Its accessors are plain and do no checks, and every field is a wrapper type that stays
 * null when it is not set.
 */
package com.ralrovan.api.auth.dto.view;

/**
 * 登录结果
 */
public class LoginView {

    /**
     * 用户ID
     */
    private Integer id;

    /**
     * 访问令牌
     */
    private String accessToken;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * 头像URL
     */
    private String userhead;

    /**
     * 是否接收推送通知
     */
    private Boolean isBroadcast;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUserhead() {
        return userhead;
    }

    public void setUserhead(String userhead) {
        this.userhead = userhead;
    }

    /**
     * Returns the Boolean as stored, so unboxing it into a boolean throws when it is null.
     */
    public Boolean getIsBroadcast() {
        return isBroadcast;
    }

    public void setIsBroadcast(Boolean isBroadcast) {
        this.isBroadcast = isBroadcast;
    }
}
