/*
 * Holds the three display fields of the current user as a plain bean: each setter stores its
 * argument unchanged and each getter returns it, with null until a setter runs.
 */
package com.ralrovan.api.my.dto.view;

/**
 * 当前用户简要信息
 */
public class SimpleUserInfoView {

    /**
     * 昵称
     */
    private String nickName;

    /**
     * 真实姓名
     */
    private String realName;

    /**
     * 头像URL
     */
    private String userHead;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getUserHead() {
        return userHead;
    }

    public void setUserHead(String userHead) {
        this.userHead = userHead;
    }
}
