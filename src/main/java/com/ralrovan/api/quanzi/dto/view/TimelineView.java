/*
 * Bean for one row of a timeline list. It holds the publisher's ID, head and nickname, the blog
 * subject, a preview of the latest blog item (subtitle, summary, image URL), comment and up
 * counts, and the publish time. Unlike the detail view, the time is a Long holding milliseconds.
 * All fields are wrapper or reference types that start null, with one plain getter and setter
 * each.
 */
package com.ralrovan.api.quanzi.dto.view;

public class TimelineView
{
    //时间线信息
    private Integer timelineId;

    //发布者信息
    private Integer publishUserId;
    private String publishUserHead;
    private String publishUserNickname;

    //blog主题信息
    private Integer blogId;
    /**
     * A blog subject is identified by blogId, while the preview fields below describe only its
     * newest item, not the subject as a whole.
     */
    private String blogSubject;
    //最新blog项
    private String latestBlogItemSubTitle;
    private String latestBlogItemSummary;
    private String latestBlogItemImageUrl;

    //统计信息
    private Integer commentCount;
    /**
     * Counts are Integer wrappers that stay null until set, so unboxing one into an int before it
     * is set throws NullPointerException.
     */
    private Integer upCount;

    //发布时间(毫秒数)
    private Long publishTimeLong;

    public Integer getTimelineId()
    {
        return timelineId;
    }

    public void setTimelineId(Integer timelineId)
    {
        this.timelineId = timelineId;
    }

    public Integer getPublishUserId()
    {
        return publishUserId;
    }

    public void setPublishUserId(Integer publishUserId)
    {
        this.publishUserId = publishUserId;
    }

    public String getPublishUserHead()
    {
        return publishUserHead;
    }

    public void setPublishUserHead(String publishUserHead)
    {
        this.publishUserHead = publishUserHead;
    }

    public String getPublishUserNickname()
    {
        return publishUserNickname;
    }

    public void setPublishUserNickname(String publishUserNickname)
    {
        this.publishUserNickname = publishUserNickname;
    }

    public Integer getBlogId()
    {
        return blogId;
    }

    public void setBlogId(Integer blogId)
    {
        this.blogId = blogId;
    }

    public String getBlogSubject()
    {
        return blogSubject;
    }

    public void setBlogSubject(String blogSubject)
    {
        this.blogSubject = blogSubject;
    }

    public String getLatestBlogItemSubTitle()
    {
        return latestBlogItemSubTitle;
    }

    public void setLatestBlogItemSubTitle(String latestBlogItemSubTitle)
    {
        this.latestBlogItemSubTitle = latestBlogItemSubTitle;
    }

    public String getLatestBlogItemSummary()
    {
        return latestBlogItemSummary;
    }

    public void setLatestBlogItemSummary(String latestBlogItemSummary)
    {
        this.latestBlogItemSummary = latestBlogItemSummary;
    }

    public String getLatestBlogItemImageUrl()
    {
        return latestBlogItemImageUrl;
    }

    public void setLatestBlogItemImageUrl(String latestBlogItemImageUrl)
    {
        this.latestBlogItemImageUrl = latestBlogItemImageUrl;
    }

    public Integer getCommentCount()
    {
        return commentCount;
    }

    public void setCommentCount(Integer commentCount)
    {
        this.commentCount = commentCount;
    }

    public Integer getUpCount()
    {
        return upCount;
    }

    public void setUpCount(Integer upCount)
    {
        this.upCount = upCount;
    }

    public Long getPublishTimeLong()
    {
        return publishTimeLong;
    }

    public void setPublishTimeLong(Long publishTimeLong)
    {
        this.publishTimeLong = publishTimeLong;
    }
}
