package org.prirerel.smartmapsoffline.data;

import java.io.File;

/**
 * POJO for hold data entities
 */

public class DownloadItem {
    /**
     * New items start PENDING, the same status DownloadStatus.fromCode returns for an unrecognized
     * code.
     */
    public DownloadStatus status = DownloadStatus.PENDING;
    public int retryCount;
    public String downloadUrl;
    public String mapPid;
    public String mapImage;
    public String mapVersion;
    public String mapZipfilename;
    public String mapFilename;
    public String mapRu;
    public String mapUk;
    public File file;
    public long bytesTotal;
    public long bytesDownloaded = -1;
    public long queueOrder = -1;
    public File tempFile;
    public double fraction;
    public String headerETag;
    public long lastModified;

    /**
     * Starts at -1, which SQLite never assigns as an automatic row id.
     */
    public long rowId = -1;
    public float progress;
    public String mName;

    public long startTime = -1;
}
