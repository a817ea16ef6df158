/*
 * An empty abstract base type, which StorageInfo extends.
 */
package org.prirerel.smartmapsoffline.util;

public abstract class BaseItem {
}
