/*
 * Carries one download's state as public mutable fields with no logic; readers and writers assign
 * them directly.
 */
package org.prirerel.smartmapsoffline.data;

import java.io.File;

/**
 * POJO for hold data entities
 */

public class DownloadItem {
    public DownloadStatus status = DownloadStatus.PENDING;
    public int retryCount;
    public String mapPid;
    public String mapImage;
    public String mapZipfilename;
    public String mapFilename;
    public String mapRu;
    public String mapUk;
    public String downloadUrl;
    public File tempFile;
    public long rowId;
    /**
     * Starts at -1, as do queueOrder and timeLeft, until a real value is assigned; status likewise
     * starts as PENDING.
     */
    public long bytesTotal = -1;
    public long queueOrder = -1;
    public File file;
    public double lastModified;
    public String headerETag;
    public long bytesDownloaded;

    /**
     * Starts at -1, meaning no speed is known.
     */
    public long speed = -1;
    public float mapVersion;
    public String mapName;

    public long timeLeft = -1;
}
