/*
 * Returns the system ANDROID_ID. Only when that is null does it fall back to a UUID kept through
 * SharedPreferencesUtil under SP_KEY_UDID, generated and saved on first need, so the fallback
 * stays the same across calls.
 */
package com.brarefen.android.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备相关工具类.
 */
public class DeviceUtil {

	private static final String SP_KEY_UDID = "SP_KEY_UDID";

	/** 设备唯一标识: ANDROID_ID, 没有时为首次生成并保存的UUID. */
	public static String getUdid(Context context) {
		String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (udid == null) {
			udid = SharedPreferencesUtil.getString(context, SP_KEY_UDID);
			if (udid == null) {
				udid = UUIDUtil.getUUID();
				SharedPreferencesUtil.saveString(context, SP_KEY_UDID, udid);
			}
		}
		return udid;
	}
}
