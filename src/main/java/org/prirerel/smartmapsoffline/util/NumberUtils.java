/*
 * Reports whether a string parses as a double through Double.parseDouble.
 */
package org.prirerel.smartmapsoffline.util;

public class NumberUtils {

	public static boolean isNumeric(String str) {
		try {
			Double.parseDouble(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}
}
