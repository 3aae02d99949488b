/*
 * Carries one row of a message-session list as plain fields that callers fill through setters and
 * read through getters. No getter derives or checks anything, so each returns exactly what was
 * last set, or null for a field never set. The boxed Integer fields mean an unset count or ID
 * reads as null rather than 0, so a caller that unboxes unreadCnt or type without a null check
 * would throw a NullPointerException.
 */
package com.ralrovan.api.msg.dto.view;

/**
 * 消息会话列表项
 */
public class MsgSessionListItemView {

    /**
     * 会话ID
     */
    private Integer sessionId;

    /**
     * 会话类型：1 单聊，2 群聊（Constants.MSG_SESSION_TYPE_*）
     */
    private Integer type;

    /**
     * 会话对象ID：单聊为用户ID，群聊为群ID
     */
    private Integer toId;

    /**
     * 标题（对方昵称或群名称）
     */
    private String title;

    /**
     * 头像URL
     */
    private String imgUrl;

    /**
     * 最新消息内容类型：1 文本，2 图片
     */
    private Integer contentType;

    /**
     * 最新消息摘要
     */
    private String summary;

    /**
     * 最新消息时间（已格式化的字符串）
     */
    private String time;

    /**
     * 未读消息数
     */
    private Integer unreadCnt;

    public Integer getSessionId() {
        return sessionId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getToId() {
        return toId;
    }

    public void setToId(Integer toId) {
        this.toId = toId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public Integer getContentType() {
        return contentType;
    }

    public void setContentType(Integer contentType) {
        this.contentType = contentType;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Returns the already-formatted text as it was set; no date parsing or time-zone handling
     * happens here, so the producer alone decides the format.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Integer getUnreadCnt() {
        return unreadCnt;
    }

    public void setUnreadCnt(Integer unreadCnt) {
        this.unreadCnt = unreadCnt;
    }
}
