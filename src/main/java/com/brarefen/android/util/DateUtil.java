/*
 * Formats a date with a caller-given pattern in the default locale, building a fresh formatter on
 * each call.
 */
package com.brarefen.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}
}
