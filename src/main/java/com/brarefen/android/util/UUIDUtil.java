/*
 * Returns a random UUID as 32 hex characters with its four hyphens removed.
 */
package com.brarefen.android.util;

import java.util.UUID;

public class UUIDUtil {

	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
