/*
 * Callback that receives a single chosen path as a string.
 */
package org.prirerel.smartmapsoffline;

public interface PathCallback {
    public void onPathSelected(String path);
}
