/*
 * Holds one row of a contact list as a mutable bean. It pairs the ID of the user the list belongs
 * to with a flat copy of one contact's details: ID, avatar, mobile, email, nickname and country.
 * Every field is an Integer or a String, so each stays null until its setter runs. Nothing here
 * checks or links the values, so whoever builds a row must fill userId and contactUserId
 * consistently.
 */
package com.ralrovan.api.contact.dto.view;

/**
 * 联系人列表项
 */
public class ContactUserListItemView {

    /**
     * 用户ID
     */
    private Integer userId;

    /***以下为联系人信息***/
    /**
     * 联系人用户ID
     */
    private Integer contactUserId;
    /**
     * 联系人用户头像
     */
    private String contactUserHead;
    /**
     * 联系人用户手机
     */
    private String contactUserMobile;
    /**
     * 联系人用户邮箱
     */
    private String contactUseremail;
    /***
     * 联系人用户昵称
     */
    private String contactUserNickname;
    /**
     * 联系人用户所属国家
     */
    private String contactUserCountry;

    /**
     * userId names the list's owner, while the remaining fields all describe the contact; the two
     * IDs are kept apart and never compared here.
     */
    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getContactUserId() {
        return contactUserId;
    }

    public void setContactUserId(Integer contactUserId) {
        this.contactUserId = contactUserId;
    }

    public String getContactUserHead() {
        return contactUserHead;
    }

    public void setContactUserHead(String contactUserHead) {
        this.contactUserHead = contactUserHead;
    }

    public String getContactUserMobile() {
        return contactUserMobile;
    }

    public void setContactUserMobile(String contactUserMobile) {
        this.contactUserMobile = contactUserMobile;
    }

    /**
     * The accessor pair keeps the lowercase "e" spelling, so bean introspection sees the property
     * as contactUseremail, not contactUserEmail.
     */
    public String getContactUseremail() {
        return contactUseremail;
    }

    public void setContactUseremail(String contactUseremail) {
        this.contactUseremail = contactUseremail;
    }

    public String getContactUserNickname() {
        return contactUserNickname;
    }

    public void setContactUserNickname(String contactUserNickname) {
        this.contactUserNickname = contactUserNickname;
    }

    public String getContactUserCountry() {
        return contactUserCountry;
    }

    public void setContactUserCountry(String contactUserCountry) {
        this.contactUserCountry = contactUserCountry;
    }

}
