/*
 * One message in a chat history: sender and receiver, send state and time, and either text or an
 * image URL depending on type. All fields are wrapper types with plain accessors, so any of them
 * may be null.
 */
package com.ralrovan.api.common.dto.view;

/**
 * 聊天历史记录项
 */
public class ChatHistoryListItemView {

    /**
     * 内容类型：1 文本，2 图片
     */
    private Integer type;

    /**
     * 发送状态：1 成功
     */
    private Integer state;

    /**
     * 发送时间（毫秒数）
     */
    private Long time;

    /**
     * 是否当前用户发出
     */
    private Boolean isSend;

    /**
     * 发送者用户ID
     */
    private Integer fromUserId;

    /**
     * 发送者昵称
     */
    private String fromUserName;

    /**
     * 发送者头像URL
     */
    private String fromUserAvatar;

    /**
     * 接收者用户ID
     */
    private Integer toUserId;

    /**
     * 文本内容
     */
    private String content;

    /**
     * 图片URL
     */
    private String imgUrl;

    /**
     * Type 1 means content holds the text and type 2 means imgUrl holds the picture. This class
     * does not enforce that only one of them is set.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * Only 1 is documented, meaning success; no other value is defined here.
     */
    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    /**
     * A millisecond count kept as a Long, so it can be null and must be checked before unboxing.
     */
    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    /**
     * Comes with each item as received and is not derived here from fromUserId.
     */
    public Boolean getIsSend() {
        return isSend;
    }

    public void setIsSend(Boolean isSend) {
        this.isSend = isSend;
    }

    public Integer getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(Integer fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    public Integer getToUserId() {
        return toUserId;
    }

    public void setToUserId(Integer toUserId) {
        this.toUserId = toUserId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
