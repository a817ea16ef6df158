/*
 * Returns the runtime Java package of this class through reflection, here
 * org.prirerel.smartmapsoffline.
 */
package org.prirerel.smartmapsoffline;

public class PackageNameHelper {

    public static String getPackageName() {
        PackageNameHelper packageNameHelper = new PackageNameHelper();
        return packageNameHelper.getClass().getPackage().getName();
    }
}
