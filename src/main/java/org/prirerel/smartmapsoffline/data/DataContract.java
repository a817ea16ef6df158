package org.prirerel.smartmapsoffline.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds the column names, URIs and MIME types shared by the content provider and its callers for
 * the items and stats tables.
 */
public class DataContract {
    /**
     * Contract for work with remote downloads
     * Contains keys and urls to database
     */
    public static class ItemsContract implements BaseColumns {
        /**
         * Column names for the items table. The full PROJECTION lists them in its own fixed order,
         * so code that reads a cursor by index depends on that order, not on the order here.
         */
        public final static String QUEUE_ORDER = "QueueOrder";
        public final static String FILE_PATH = "FilePath";
        public final static String TEMP_FILE_PATH = "TempFilePath";
        public final static String MAP_VERSION = "MapVersion";
        public final static String MAP_ZIPFILENAME = "MapZipfilename";
        public final static String MAP_PID = "MapPid";
        public final static String MAP_FILENAME = "MapFilename";
        public final static String MAP_NAME = "MapName";
        public final static String MAP_RU = "MapRu";
        public final static String MAP_UK = "MapUk";
        public final static String MAP_IMAGE = "MapImage";
        public final static String STATUS = "Status";
        public final static String RETRY_COUNT = "RetryCount";
        public final static String BYTES_TOTAL = "BytesTotal";
        public final static String BYTES_DOWNLOADED = "BytesDownloaded";
        public final static String HEADER_ETAG = "HeaderETag";
        public final static String LAST_MODIFIED = "LastModified";
        public final static String DOWNLOAD_URL = "DownloadUrl";

        /**
         * Directory type for a cursor of many items. CONTENT_ITEM_TYPE below is the single-row
         * type, and both share the "vnd.item" subtype.
         */
        public static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.item";

        public static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.item";

        /**
         * Queue and history share one authority and the items path; only the last segment tells
         * them apart.
         */
        public static Uri QUEUE_URI = Uri.parse("content://org.prirerel.smartmapsoffline/items/queue");
        public static Uri HISTORY_URI = Uri.parse("content://org.prirerel.smartmapsoffline/items/history");

        /** projection full (include all columns) */
        public final static String[] PROJECTION = {BaseColumns._ID, STATUS, DOWNLOAD_URL, MAP_PID, MAP_NAME, MAP_IMAGE, FILE_PATH, TEMP_FILE_PATH, MAP_VERSION, MAP_ZIPFILENAME, MAP_FILENAME, MAP_RU, MAP_UK, BYTES_TOTAL, BYTES_DOWNLOADED, LAST_MODIFIED, QUEUE_ORDER, HEADER_ETAG, RETRY_COUNT};

        /** projection only id */
        public final static String[] ID_PROJECTION = {BaseColumns._ID};

        /** projection for queue order */
        public final static String[] QUEUE_ORDER_PROJECTION = {QUEUE_ORDER};

        /** projection for status (add _id for use to mapping results to entities) */
        public final static String[] STATUS_PROJECTION = {BaseColumns._ID, STATUS};
    }

    /** Contract for work with download statistics
     */
    public static class StatsContract implements BaseColumns {
        /** Stats data std columns */
        public final static String DATE = "Date";
        /**
         * Per-transfer stats columns. SUMMARY_PROJECTION groups by connection type and aliases its
         * sums back to COLUMN_BYTES and COLUMN_TIME_TAKEN, so callers read a summary with the same
         * names as raw rows.
         */
        public final static String COLUMN_CONNECTION_TYPE = "ConnectionType";
        public final static String COLUMN_BYTES = "Bytes";
        /**
         * In the summary, SUM over no non-null values gives NULL, which COALESCE turns into -1. A
         * group whose time values are all NULL reads as -1, not 0.
         */
        public final static String COLUMN_TIME_TAKEN = "TimeTaken";

        /** Content provider URI for work with this table */
        public static Uri CONTENT_URI = Uri.parse("content://org.prirerel.smartmapsoffline/stats");

        /** MIME type for list of stats entities (to work with content provider) */
        public static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.example.stats";
        /** MIME type for one stats entity (to work with content provider) */
        public static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.example.stats";

        /** projection full (include all columns) */
        public final static String[] PROJECTION = {BaseColumns._ID, DATE, COLUMN_CONNECTION_TYPE, COLUMN_BYTES, COLUMN_TIME_TAKEN};
        /** projection summing bytes and time per connection type */
        public final static String[] SUMMARY_PROJECTION = {COLUMN_CONNECTION_TYPE, "COALESCE(SUM("+COLUMN_BYTES+"), -1) AS "+COLUMN_BYTES+", COALESCE(SUM("+COLUMN_TIME_TAKEN+"), -1) AS "+COLUMN_TIME_TAKEN};
    }
}
