package com.brarefen.android.db.domain;

import com.orm.SugarRecord;

/**
 * 本地保存的用户信息（表 USER）
 */
public class User extends SugarRecord {

	// 用户ID (USER_ID)
	private Long userId;
	// 昵称 (USER_NAME)
	private String userName;
	// 头像地址 (USER_HEAD_URL)
	private String userHeadUrl;

	public User() {
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserHeadUrl() {
		return userHeadUrl;
	}

	public void setUserHeadUrl(String userHeadUrl) {
		this.userHeadUrl = userHeadUrl;
	}
}
