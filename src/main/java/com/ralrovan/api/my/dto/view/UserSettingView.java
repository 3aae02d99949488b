/*
 * Holds two on/off user settings as Boolean wrappers, so each one can be true, false or null.
 */
package com.ralrovan.api.my.dto.view;

/**
 * 用户设置
 */
public class UserSettingView {

    /**
     * 个人资料是否对他人可见
     */
    private Boolean isProfileVisible;

    /**
     * 是否接收推送通知
     */
    private Boolean isBroadcast;

    /**
     * Because the field is a Boolean wrapper, JavaBeans naming recognizes only the get prefix
     * here, so the property exposed is named isProfileVisible.
     */
    public Boolean getIsProfileVisible() {
        return isProfileVisible;
    }

    public void setIsProfileVisible(Boolean isProfileVisible) {
        this.isProfileVisible = isProfileVisible;
    }

    public Boolean getIsBroadcast() {
        return isBroadcast;
    }

    public void setIsBroadcast(Boolean isBroadcast) {
        this.isBroadcast = isBroadcast;
    }
}
