/*
 * Describes one blog for display: the publisher's identity fields, the subject, and an ordered
 * list of BlogItemListItemView entries, each carrying its own comments. Setters store values as
 * given, and the list setter keeps the caller's List object itself rather than a copy, so changes
 * made to that list afterwards appear in this view.
 */
package com.ralrovan.api.quanzi.dto.view;

import java.util.List;

/**
 * 博客详情
 */
public class BlogDetailView {

    /**
     * 发布者用户ID
     */
    private Integer publishUserId;

    /**
     * 发布者头像URL
     */
    private String publishUserHead;

    /**
     * 发布者昵称
     */
    private String publishUserNickname;

    /**
     * 发布者附加信息
     */
    private String publishUserExtra;

    /**
     * 博客主题
     */
    private String blogSubject;

    /**
     * 博客项列表
     */
    private List<BlogItemListItemView> blogItemList;

    public Integer getPublishUserId() {
        return publishUserId;
    }

    public void setPublishUserId(Integer publishUserId) {
        this.publishUserId = publishUserId;
    }

    public String getPublishUserHead() {
        return publishUserHead;
    }

    public void setPublishUserHead(String publishUserHead) {
        this.publishUserHead = publishUserHead;
    }

    public String getPublishUserNickname() {
        return publishUserNickname;
    }

    public void setPublishUserNickname(String publishUserNickname) {
        this.publishUserNickname = publishUserNickname;
    }

    public String getPublishUserExtra() {
        return publishUserExtra;
    }

    public void setPublishUserExtra(String publishUserExtra) {
        this.publishUserExtra = publishUserExtra;
    }

    public String getBlogSubject() {
        return blogSubject;
    }

    public void setBlogSubject(String blogSubject) {
        this.blogSubject = blogSubject;
    }

    /**
     * Returns the stored list itself, which is null until setBlogItemList runs, so callers that
     * iterate it should check for null first.
     */
    public List<BlogItemListItemView> getBlogItemList() {
        return blogItemList;
    }

    public void setBlogItemList(List<BlogItemListItemView> blogItemList) {
        this.blogItemList = blogItemList;
    }
}
