/*
 * Minimal user data: an id, nickname and avatar URL, each nullable, with plain accessors.
 */
package com.ralrovan.api.common.dto.view;

/**
 * 用户简要信息
 */
public class SimpleUserView {

    /**
     * 用户ID
     */
    private Integer id;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * 头像URL
     */
    private String userhead;

    /**
     * The id is an Integer, so comparing two ids with == compares objects; use equals instead.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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
}
