/*
 * Turns a picked image Uri into a local file path by delegating to the file chooser library's
 * FileUtils.getPath.
 */
package com.brarefen.android.util;

import android.content.Context;
import android.net.Uri;

import com.ipaulpro.afilechooser.utils.FileUtils;

/**
 * 取得所选图片Uri对应的本地文件路径
 */
public class ImageFilePathUtil {

	/** 文件Uri或能给出数据列的内容Uri的本地路径，取不到时为null */
	public static String getPath(Context context, Uri uri) {
		return FileUtils.getPath(context, uri);
	}
}
