package com.brarefen.android.db.domain;

import com.orm.SugarRecord;

import java.util.Date;

/**
 * 本地保存的聊天消息（表 MSG）
 */
public class Msg extends SugarRecord {

	// 服务端的消息ID (SERVER_ID)
	private Integer serverId;
	// 客户端生成的消息UUID (UUID)
	private String uuid;
	// 1 单聊, 2 群聊 (MSG_TYPE)
	private Integer msgType;
	// 1 文字, 2 图片 (CONTENT_TYPE)
	private Integer contentType;
	// 发送者的用户ID (FROM_ID)
	private Long fromId;
	// 接收者的用户ID或组ID (TO_ID)
	private Long toId;
	// 文字内容 (MSG_TEXT)
	private String msgText;
	// 图片路径 (IMG_URL)
	private String imgUrl;
	// 发送时间 (SEND_TIME)
	private Date sendTime;
	// 状态 (STATUS)
	private Integer status;

	public Msg() {
	}

	public void setServerId(Integer serverId) {
		this.serverId = serverId;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setMsgType(Integer msgType) {
		this.msgType = msgType;
	}

	public void setContentType(Integer contentType) {
		this.contentType = contentType;
	}

	public void setFromId(Long fromId) {
		this.fromId = fromId;
	}

	public void setToId(Long toId) {
		this.toId = toId;
	}

	public String getMsgText() {
		return msgText;
	}

	public void setMsgText(String msgText) {
		this.msgText = msgText;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
}
