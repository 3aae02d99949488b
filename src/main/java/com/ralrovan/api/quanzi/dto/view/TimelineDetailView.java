/*
 * Bean for one timeline entry shown in detail. It holds the entry's ID, type code and type text,
 * the owner's ID, head, nickname, country and publish time. It also holds the source item it
 * refers to (ID, author, content, publish time, main title), a comment count, the up users as one
 * string, and a list of CommentView objects. Every field is a wrapper or reference type that
 * starts null, and each accessor reads or writes exactly one field.
 */
package com.ralrovan.api.quanzi.dto.view;

import com.ralrovan.api.common.dto.view.CommentView;

import java.util.List;

public class TimelineDetailView
{
    /**
     * Declared apart from the other owner fields but handled the same way, through its own getter
     * and setter at the end of the class.
     */
    private String ownerUserCountry;
    //时间线信息
    private Integer timelineId;
    /**
     * The type is carried twice, as a numeric code and as a text value; nothing here checks that
     * they agree.
     */
    private Integer timelineTypeCode;
    private String timelineType;
    private Integer ownerUserId;
    private String ownerUserHead;
    private String ownerUserNickname;
    /**
     * Publish times are Strings, so their format is whatever the sender produced; nothing here
     * parses or validates them.
     */
    private String timelinePublishTime;
    //源信息
    private Integer sourceId;
    private Integer sourcePublishUserId;
    private String sourceContent;
    private String sourcePublishUserNickname;
    private String sourcePublishTime;
    //评论统计,赞列表信息
    private Integer commentCnt;
    /**
     * Up users arrive as a single String rather than a list; splitting it is left to whoever reads
     * it.
     */
    private String upUserlist;
    //评论数据
    private List<CommentView> commentList;

    /**
     * The source's main title is a separate field from sourceContent; setting one never fills the
     * other.
     */
    private String sourceMainTitle;

    public Integer getTimelineId()
    {
        return timelineId;
    }

    public void setTimelineId(Integer timelineId)
    {
        this.timelineId = timelineId;
    }

    public Integer getTimelineTypeCode()
    {
        return timelineTypeCode;
    }

    public void setTimelineTypeCode(Integer timelineTypeCode)
    {
        this.timelineTypeCode = timelineTypeCode;
    }

    public String getTimelineType()
    {
        return timelineType;
    }

    public void setTimelineType(String timelineType)
    {
        this.timelineType = timelineType;
    }

    public Integer getOwnerUserId()
    {
        return ownerUserId;
    }

    public void setOwnerUserId(Integer ownerUserId)
    {
        this.ownerUserId = ownerUserId;
    }

    public String getOwnerUserHead()
    {
        return ownerUserHead;
    }

    public void setOwnerUserHead(String ownerUserHead)
    {
        this.ownerUserHead = ownerUserHead;
    }

    public String getOwnerUserNickname()
    {
        return ownerUserNickname;
    }

    public void setOwnerUserNickname(String ownerUserNickname)
    {
        this.ownerUserNickname = ownerUserNickname;
    }

    public String getTimelinePublishTime()
    {
        return timelinePublishTime;
    }

    public void setTimelinePublishTime(String timelinePublishTime)
    {
        this.timelinePublishTime = timelinePublishTime;
    }

    public Integer getSourceId()
    {
        return sourceId;
    }

    public void setSourceId(Integer sourceId)
    {
        this.sourceId = sourceId;
    }

    public Integer getSourcePublishUserId()
    {
        return sourcePublishUserId;
    }

    public void setSourcePublishUserId(Integer sourcePublishUserId)
    {
        this.sourcePublishUserId = sourcePublishUserId;
    }

    public String getSourceContent()
    {
        return sourceContent;
    }

    public void setSourceContent(String sourceContent)
    {
        this.sourceContent = sourceContent;
    }

    public String getSourcePublishUserNickname()
    {
        return sourcePublishUserNickname;
    }

    public void setSourcePublishUserNickname(String sourcePublishUserNickname)
    {
        this.sourcePublishUserNickname = sourcePublishUserNickname;
    }

    public String getSourcePublishTime()
    {
        return sourcePublishTime;
    }

    public void setSourcePublishTime(String sourcePublishTime)
    {
        this.sourcePublishTime = sourcePublishTime;
    }

    public Integer getCommentCnt()
    {
        return commentCnt;
    }

    public void setCommentCnt(Integer commentCnt)
    {
        this.commentCnt = commentCnt;
    }

    public String getUpUserlist()
    {
        return upUserlist;
    }

    public void setUpUserlist(String upUserlist)
    {
        this.upUserlist = upUserlist;
    }

    public List<CommentView> getCommentList()
    {
        return commentList;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getCommentList.
     */
    public void setCommentList(List<CommentView> commentList)
    {
        this.commentList = commentList;
    }

    public String getSourceMainTitle()
    {
        return sourceMainTitle;
    }

    public void setSourceMainTitle(String sourceMainTitle)
    {
        this.sourceMainTitle = sourceMainTitle;
    }

    public String getOwnerUserCountry()
    {
        return ownerUserCountry;
    }

    public void setOwnerUserCountry(String ownerUserCountry)
    {
        this.ownerUserCountry = ownerUserCountry;
    }
}
