/*
 * Holds the current user's profile as thirteen String fields, filled by setters and read back by
 * getters with no conversion or validation. Every field is a String, including sex and degree, so
 * any coded value arrives as whatever text the producer chose. A field never set reads as null, so
 * a consumer rendering the profile should expect null for any of them.
 */
package com.ralrovan.api.my.dto.view;

/**
 * 当前用户的个人资料
 */
public class UserInfoView {

    /**
     * 头像URL
     */
    private String userHead;

    /**
     * 昵称
     */
    private String nickName;

    /**
     * 真实姓名
     */
    private String realName;

    /**
     * 性别
     */
    private String sex;

    /**
     * 国家
     */
    private String countryName;

    /**
     * 邮箱
     */
    private String email;

    /**
     * 手机
     */
    private String mobile;

    /**
     * QQ
     */
    private String qq;

    /**
     * 微信
     */
    private String wechat;

    /**
     * 学历
     */
    private String degree;

    /**
     * 工作经历
     */
    private String workExperience;

    /**
     * 研究经历
     */
    private String researchExperience;

    /**
     * 其他信息
     */
    private String extra;

    /**
     * The userHead, nickName and realName properties have the same names and types as in
     * SimpleUserInfoView, so values can move between the two views by matching getter and setter
     * names.
     */
    public String getUserHead() {
        return userHead;
    }

    public void setUserHead(String userHead) {
        this.userHead = userHead;
    }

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

    /**
     * Returns sex as free text; nothing here limits it to a fixed set of values.
     */
    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getWorkExperience() {
        return workExperience;
    }

    /**
     * Stores the whole work history as one string, so any line breaks or structure inside it pass
     * through untouched.
     */
    public void setWorkExperience(String workExperience) {
        this.workExperience = workExperience;
    }

    public String getResearchExperience() {
        return researchExperience;
    }

    public void setResearchExperience(String researchExperience) {
        this.researchExperience = researchExperience;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
