package com.brarefen.android.dto;

/**
 * 图片表情（表情目录中的一个图片文件）
 */
public class Faceicon {

	// 图片文件的路径
	private String path;

	public Faceicon(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
