/*
 * Pairs a blog subject's numeric ID with its display name; both start as null and are set and read
 * back unchanged.
 */
package com.ralrovan.api.quanzi.dto.view;

/**
 * 博客主题
 */
public class BlogSubjectView {

    /**
     * 主题ID
     */
    private Integer subjectId;

    /**
     * 主题名称
     */
    private String subjectName;

    public Integer getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Integer subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }
}
