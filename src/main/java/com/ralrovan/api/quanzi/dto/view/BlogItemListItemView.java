/*
 * Carries one item of a blog: its ID, subtitle, HTML body, the up-voters as one text value, and a
 * list of CommentView objects.
 */
package com.ralrovan.api.quanzi.dto.view;

import com.ralrovan.api.common.dto.view.CommentView;

import java.util.List;

/**
 * 博客项
 */
public class BlogItemListItemView {

    /**
     * 博客项ID
     */
    private Integer blogItemId;

    /**
     * 副标题
     */
    private String subTitle;

    /**
     * 内容（HTML）
     */
    private String blogContent;

    /**
     * 点赞用户列表（文本）
     */
    private String upUserlist;

    /**
     * 评论列表
     */
    private List<CommentView> commentList;

    public Integer getBlogItemId() {
        return blogItemId;
    }

    public void setBlogItemId(Integer blogItemId) {
        this.blogItemId = blogItemId;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getBlogContent() {
        return blogContent;
    }

    /**
     * Stores the HTML exactly as given; nothing here escapes or sanitizes it.
     */
    public void setBlogContent(String blogContent) {
        this.blogContent = blogContent;
    }

    public String getUpUserlist() {
        return upUserlist;
    }

    public void setUpUserlist(String upUserlist) {
        this.upUserlist = upUserlist;
    }

    public List<CommentView> getCommentList() {
        return commentList;
    }

    /**
     * Keeps a reference to the caller's list, not a copy, so both sides see any later change to
     * it.
     */
    public void setCommentList(List<CommentView> commentList) {
        this.commentList = commentList;
    }
}
