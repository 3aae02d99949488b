/*
 * Joins an integer set into a comma-separated string, returning null for a null or empty set.
 */
package com.brarefen.android.util;

import java.util.Set;

public class CollectionUtil {
	
	public static String setToString(Set<Integer> intSet, String key) {
		String result = null;

		if (intSet != null && intSet.size() > 0) {
			StringBuffer strBuffer = new StringBuffer();
			if (intSet.size() == 1) {
				result = intSet.iterator().next().toString();
			} else {
				for (Integer intItem : intSet) {
					strBuffer.append(intItem + ",");
				}
				// Drops the trailing comma: {3, 7} builds "3,7," and yields "3,7", in set
				// iteration order.
				result = strBuffer.subSequence(0, strBuffer.length() - 1).toString();
			}
		}

		return result;
	}

}
