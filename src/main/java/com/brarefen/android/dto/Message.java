package com.brarefen.android.dto;

import java.util.Date;

/**
 * 聊天消息（界面显示用）
 */
public class Message {

	// 1 文字, 2 图片
	private Integer type;
	private Integer state;
	private String fromUserName;
	private String fromUserAvatar;
	private String toUserName;
	private String toUserAvatar;
	// 文字内容，或图片的地址（网址或本地路径）
	private String content;
	// 是否是自己发送的
	private Boolean isSend;
	private Boolean sendSucces;
	private Date time;
	private Integer fromUserId;
	private Integer toUserId;

	public Message() {
	}

	public Message(Integer type, Integer state, String fromUserName, String fromUserAvatar, String toUserName,
			String toUserAvatar, String content, Boolean isSend, Boolean sendSucces, Date time) {
		this.type = type;
		this.state = state;
		this.fromUserName = fromUserName;
		this.fromUserAvatar = fromUserAvatar;
		this.toUserName = toUserName;
		this.toUserAvatar = toUserAvatar;
		this.content = content;
		this.isSend = isSend;
		this.sendSucces = sendSucces;
		this.time = time;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public void setState(Integer state) {
		this.state = state;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Boolean getIsSend() {
		return isSend;
	}

	public void setIsSend(Boolean isSend) {
		this.isSend = isSend;
	}

	public Boolean getSendSucces() {
		return sendSucces;
	}

	public void setSendSucces(Boolean sendSucces) {
		this.sendSucces = sendSucces;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public Integer getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(Integer fromUserId) {
		this.fromUserId = fromUserId;
	}

	public void setToUserId(Integer toUserId) {
		this.toUserId = toUserId;
	}
}
