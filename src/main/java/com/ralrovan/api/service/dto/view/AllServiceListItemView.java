/*
 * Carries one entry of the full service list: descriptive text fields plus the publication time in
 * two forms. createTime is already-formatted display text and createTimeUtime a Long millisecond
 * value used for paging. The two are set separately, so nothing here keeps them in step.
 */
package com.ralrovan.api.service.dto.view;

/**
 * 全部服务列表项
 */
public class AllServiceListItemView {

    /**
     * 服务ID
     */
    private Integer serviceId;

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
     * 发布时间（毫秒数），加载更多时作为 time 参数
     */
    private Long createTimeUtime;

    public Integer getServiceId() {
        return serviceId;
    }

    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }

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

    public String getServicePrice() {
        return servicePrice;
    }

    /**
     * Holds the price as a String, so this class does no numeric arithmetic or rounding on it; the
     * producer controls its format.
     */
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
     * Returns null if never set; because the type is a boxed Long, unboxing that null into a long
     * would throw a NullPointerException.
     */
    public Long getCreateTimeUtime() {
        return createTimeUtime;
    }

    public void setCreateTimeUtime(Long createTimeUtime) {
        this.createTimeUtime = createTimeUtime;
    }
}
