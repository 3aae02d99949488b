/*
 * A service category holding only its name, with no id or other fields.
 */
package com.ralrovan.api.dto.view;

/**
 * 服务分类
 */
public class ServiceCategoryView {

    /**
     * 分类名称
     */
    private String cateName;

    public String getCateName() {
        return cateName;
    }

    public void setCateName(String cateName) {
        this.cateName = cateName;
    }
}
