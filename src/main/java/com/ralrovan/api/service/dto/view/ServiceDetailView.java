/*
 * Carries the detail of one published service. It has the same five descriptive fields as
 * AllServiceListItemView, without that view's service ID and millisecond time, plus four fields
 * about the contact user who published it. Every value is stored and returned unchanged, so a
 * field never set reads as null. Only contactUserId is numeric; the contact's country arrives as a
 * String.
 */
package com.ralrovan.api.service.dto.view;

/**
 * 服务详情
 */
public class ServiceDetailView {

    /**
     * 服务名称
     */
    private String serviceName;

    /**
     * 服务分类
     */
    private String serviceCategory;

    /**
     * 服务描述
     */
    private String serviceDesc;

    /**
     * 服务价格
     */
    private String servicePrice;

    /**
     * 发布时间（已格式化的字符串）
     */
    private String createTime;

    /**
     * 联系人（发布者）用户ID
     */
    private Integer contactUserId;

    /**
     * 联系人昵称
     */
    private String contactUserName;

    /**
     * 联系人国家
     */
    private String contactUserCountry;

    /**
     * 联系人头像URL
     */
    private String contactUserHead;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceCategory() {
        return serviceCategory;
    }

    public void setServiceCategory(String serviceCategory) {
        this.serviceCategory = serviceCategory;
    }

    public String getServiceDesc() {
        return serviceDesc;
    }

    public void setServiceDesc(String serviceDesc) {
        this.serviceDesc = serviceDesc;
    }

    /**
     * The price is a String here, as in the list view, so the two agree only if the producer
     * formats both the same way.
     */
    public String getServicePrice() {
        return servicePrice;
    }

    public void setServicePrice(String servicePrice) {
        this.servicePrice = servicePrice;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * Returns null if unset; comparing this boxed Integer with another through == checks identity
     * rather than value, so equals should be used.
     */
    public Integer getContactUserId() {
        return contactUserId;
    }

    public void setContactUserId(Integer contactUserId) {
        this.contactUserId = contactUserId;
    }

    public String getContactUserName() {
        return contactUserName;
    }

    public void setContactUserName(String contactUserName) {
        this.contactUserName = contactUserName;
    }

    public String getContactUserCountry() {
        return contactUserCountry;
    }

    public void setContactUserCountry(String contactUserCountry) {
        this.contactUserCountry = contactUserCountry;
    }

    public String getContactUserHead() {
        return contactUserHead;
    }

    public void setContactUserHead(String contactUserHead) {
        this.contactUserHead = contactUserHead;
    }
}
