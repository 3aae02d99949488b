/*
 * Reflectively sets the field sHasPermanentMenuKey on this activity's ViewConfiguration to false;
 * any exception, such as the field being absent, is swallowed and nothing changes.
 */
package com.brarefen.android.util;

import android.app.Activity;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

/**
 * 强制在ActionBar上显示溢出菜单按钮 (即使设备有实体菜单键).
 */
public class ActionbarMenuHelper {

	public static void forceShowOverflowMenu(Activity activity) {
		try {
			ViewConfiguration config = ViewConfiguration.get(activity);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			// 没有该字段时溢出菜单按钮本来就会显示
		}
	}
}
