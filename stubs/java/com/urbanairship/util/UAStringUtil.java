/*
 * Stand-in for Urban Airship's UAStringUtil (com.urbanairship.util).
 */
package com.urbanairship.util;

public class UAStringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
