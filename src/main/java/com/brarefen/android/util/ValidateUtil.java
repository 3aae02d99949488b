/*
 * Checks whole strings against fixed patterns; null input returns false instead of throwing.
 */
package com.brarefen.android.util;

import java.util.regex.Pattern;

/**
 * 输入格式校验工具类.
 */
public class ValidateUtil {

	/**
	 * Eleven digits: 1, then 3 to 9, then nine more, so 13900000000 matches and 12900000000 does
	 * not.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isMobileNumber(String text) {
		return text != null && MOBILE.matcher(text).matches();
	}

	public static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}
}
