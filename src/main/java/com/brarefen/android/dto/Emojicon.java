package com.brarefen.android.dto;

/**
 * 表情（emoji 字符）
 */
public class Emojicon {

	// 插入到输入框的文字
	private String value;

	public Emojicon(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
