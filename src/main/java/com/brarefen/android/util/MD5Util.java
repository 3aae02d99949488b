/*
 * Hashes a string's UTF-8 bytes with MessageDigest.
 */
package com.brarefen.android.util;

import java.security.MessageDigest;

/**
 * MD5工具类.
 */
public class MD5Util {

	/** 返回32位小写十六进制MD5摘要. */
	public static String md5(String plain) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// Masking gives 0..255 and %02x pads to two digits, so byte 0x0A prints as 0a and 16
			// bytes give 32 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
