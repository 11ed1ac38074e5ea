/*
 * Null-safe emptiness test for character sequences.
 */
package com.talvatra.einsteindesktop.utils;

public final class StringUtils {

	public static boolean isEmpty(CharSequence str) {
	       return (str == null || str.length() == 0);
	}
}
