package com.brarefen.android.util;

/**
 * 分页相关工具方法
 */
public class PagerUtil {

	/**
	 * 取得分页起始记录下标。
	 * @param page 页码（从1开始）
	 * @param pageSize 每页记录数
	 * @return 分页起始记录下标
	 */
	public static int getStart(Integer page, Integer pageSize) {
		// Page 3 with pageSize 10 gives start index 20. Null arguments throw on unboxing.
		return (page - 1) * pageSize;
	}
}
