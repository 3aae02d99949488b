/*
 * Reads and writes single values in one private preferences file that every method opens through
 * prefs. Each save calls apply, so the write to disk happens in the background while later reads
 * in the same process already see the new value.
 */
package com.brarefen.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用偏好设置读写工具类.
 */
public class SharedPreferencesUtil {

	private static final String PREFS_NAME = "brarefen";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	/** 未保存时返回null. */
	public static Integer getInt(Context context, String key) {
		SharedPreferences sp = prefs(context);
		// contains is checked first so an absent key gives null instead of the 0 default. A stored
		// 0 still comes back as 0.
		return sp.contains(key) ? sp.getInt(key, 0) : null;
	}

	public static boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static void saveString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static void saveInt(Context context, String key, Integer value) {
		// A null value deletes the key, so saving null and then calling getInt gives null again.
		if (value == null) {
			remove(context, key);
		} else {
			prefs(context).edit().putInt(key, value).apply();
		}
	}

	public static void saveBoolean(Context context, String key, Boolean value) {
		// Null is stored as false, so getBoolean cannot tell a saved null from a missing key.
		prefs(context).edit().putBoolean(key, value != null && value).apply();
	}

	public static void remove(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}
}
