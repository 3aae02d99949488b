/*
 * A label with a numeric id and a display name, with plain accessors and no checks.
 */
package com.ralrovan.api.common.dto.view;

/**
 * 标签
 */
public class LabelView {

    /**
     * 标签ID
     */
    private Integer id;

    /**
     * 标签名称
     */
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
