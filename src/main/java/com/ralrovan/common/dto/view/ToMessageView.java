/*
 * Describes one chat message as delivered to its receiver: message and content type codes, the
 * sender's ID, name and head URL, the group ID for group chats, and the text or image URL. The
 * fields are filled independently, so nothing here enforces that a group message carries groupId
 * or that an image message carries imgUrl. A receiver should branch on msgType and contentType and
 * check the chosen field for null.
 */
package com.ralrovan.common.dto.view;

/**
 * 推送给接收方的消息（个推透传内容）
 */
public class ToMessageView {

    /**
     * 消息类型：1 单聊，2 群聊（Constants.MSG_SESSION_TYPE_*）
     */
    private Integer msgType;

    /**
     * 内容类型：1 文本，2 图片
     */
    private Integer contentType;

    /**
     * 发送者用户ID
     */
    private Integer fromId;

    /**
     * 发送者昵称
     */
    private String fromName;

    /**
     * 发送者头像URL
     */
    private String fromHead;

    /**
     * 群ID（群聊消息）
     */
    private Integer groupId;

    /**
     * 文本内容
     */
    private String content;

    /**
     * 图片URL（图片消息）
     */
    private String imgUrl;

    /**
     * 发送时间（已格式化的字符串）
     */
    private String sendTime;

    public Integer getMsgType() {
        return msgType;
    }

    public void setMsgType(Integer msgType) {
        this.msgType = msgType;
    }

    public Integer getContentType() {
        return contentType;
    }

    public void setContentType(Integer contentType) {
        this.contentType = contentType;
    }

    public Integer getFromId() {
        return fromId;
    }

    public void setFromId(Integer fromId) {
        this.fromId = fromId;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getFromHead() {
        return fromHead;
    }

    public void setFromHead(String fromHead) {
        this.fromHead = fromHead;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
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

    /**
     * Returns the send time as already-formatted text, so a receiver can display it but must parse
     * it before ordering messages by time.
     */
    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }
}
