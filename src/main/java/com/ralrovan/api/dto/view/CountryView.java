/*
 * A country with an id and its Chinese name.
 */
package com.ralrovan.api.dto.view;

/**
 * 国家
 */
public class CountryView {

    /**
     * 国家ID，修改个人资料时作为 countryId 提交
     */
    private Integer id;

    /**
     * 中文名
     */
    private String cnName;

    /**
     * Profile edits send this id, not the name, as countryId.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCnName() {
        return cnName;
    }

    public void setCnName(String cnName) {
        this.cnName = cnName;
    }
}
