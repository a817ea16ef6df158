/*
 * Callbacks fired when a download starts and when it finishes.
 */
package org.prirerel.smartmapsoffline.listeners.download;

public interface DownloadListener {
    void onDownloadStarted();

    void onDownloadFinished();
}
