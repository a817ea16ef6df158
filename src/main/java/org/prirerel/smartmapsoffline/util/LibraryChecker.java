/*
 * Returns true only when Class.forName can load the named class.
 */
package org.prirerel.smartmapsoffline.util;

public final class LibraryChecker {
	
	public static boolean hasSupportLibrary() {
		try {
			Class.forName("android.support.v7.app.a");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
