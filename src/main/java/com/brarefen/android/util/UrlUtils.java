/*
 * Percent-encodes one parameter value as UTF-8 with URLEncoder, which turns spaces into plus
 * signs.
 */
package com.brarefen.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {

	/** 以UTF-8编码URL参数值. */
	public static String urlEncode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");
	}
}
