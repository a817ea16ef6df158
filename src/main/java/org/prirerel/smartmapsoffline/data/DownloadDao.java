/*
 * Static helpers that turn DownloadItem objects into Item and Stats rows and back, always through
 * a ContentResolver and the provider's URIs. Queue operations use the queue URI, whose provider
 * filter limits reads and bulk updates to PENDING, WAITING and RUNNING rows, while single-row
 * lookups and deletes use the history ID URI, which matches by _id alone. New items are placed at
 * the front of the QueueOrder ordering, getPending takes the lowest QueueOrder, and getActiveId
 * returns -1 when nothing is active, which getById maps to null. Each cursor opened here is closed
 * before returning, except the one queryQueue hands back.
 */
package org.prirerel.smartmapsoffline.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.prirerel.smartmapsoffline.data.DataContract.ItemsContract;
import org.prirerel.smartmapsoffline.data.DataContract.StatsContract;

public class DownloadDao {

    /**
     * Stamps lastModified on the passed item, writes every column including both file paths, and
     * returns the new row id. item.status must be PENDING or the provider throws; the item's own
     * queueOrder field is ignored here.
     */
    public static long insertDownload(ContentResolver resolver, DownloadItem item) {
        Uri uri = ItemsContract.QUEUE_URI;
        item.lastModified = System.currentTimeMillis();
        // new items are placed before the first queued item
        double queueOrder = getNextQueueOrder(resolver) - 1.0;

        ContentValues cv = new ContentValues();
        cv.put("Status", item.status.code);
        cv.put("DownloadUrl", item.downloadUrl);
        cv.put("FilePath", item.file.getAbsolutePath());
        cv.put("TempFilePath", item.tempFile.getAbsolutePath());
        cv.put("BytesTotal", item.bytesTotal);
        cv.put("BytesDownloaded", item.bytesDownloaded);
        cv.put("LastModified", item.lastModified);
        cv.put("HeaderETag", item.headerETag);
        cv.put(ItemsContract.QUEUE_ORDER, queueOrder);
        cv.put("RetryCount", item.retryCount);
        cv.put("MapPid", item.mapPid);
        cv.put("MapName", item.mapName);
        cv.put("MapImage", item.mapImage);
        cv.put("MapVersion", item.mapVersion);
        cv.put("MapZipfilename", item.mapZipfilename);
        cv.put("MapFilename", item.mapFilename);
        cv.put("MapRu", item.mapRu);
        cv.put("MapUk", item.mapUk);

        Uri result = resolver.insert(uri, cv);
        // The provider appends the new row id to the queue URI, so e.g. items/queue/42 yields 42.
        return Long.parseLong(result.getLastPathSegment());
    }

    public static void deleteHistory(ContentResolver resolver) {
        // With no selection, this removes every row outside the active statuses.
        resolver.delete(ItemsContract.HISTORY_URI, null, null);
    }

    public static void deleteById(ContentResolver resolver, long id) {
        // The history ID URI matches on _id only, so the row is deleted whether it is queued or
        // finished.
        resolver.delete(ContentUris.withAppendedId(ItemsContract.HISTORY_URI, id), null, null);
    }

    public static void insertStats(ContentResolver resolver, long date, int connectionType, long bytesDownloaded, long timeTaken) {
        ContentValues cv = new ContentValues();
        cv.put(StatsContract.DATE, date);
        cv.put(StatsContract.COLUMN_CONNECTION_TYPE, connectionType);
        cv.put(StatsContract.COLUMN_BYTES, bytesDownloaded);
        cv.put(StatsContract.COLUMN_TIME_TAKEN, timeTaken);
        resolver.insert(StatsContract.CONTENT_URI, cv);
    }

    /**
     * Uses the queue ID URI, which matches by _id only; if the new status leaves the active set,
     * the provider also notifies the matching history ID URI. LastModified is refreshed together
     * with the status.
     */
    public static void updateStatus(ContentResolver resolver, long id, DownloadStatus status) {
        Uri uri = ItemsContract.QUEUE_URI;
        ContentValues cv = new ContentValues();
        cv.put("Status", status.code);
        cv.put("LastModified", System.currentTimeMillis());
        resolver.update(ContentUris.withAppendedId(uri, id), cv, null, null);
    }

    /**
     * Rewrites every mutable column except DownloadUrl and TempFilePath, which keep their inserted
     * values, and refreshes item.lastModified.
     */
    private static void updateItemAt(ContentResolver resolver, Uri uri, DownloadItem item) {
        item.lastModified = System.currentTimeMillis();

        ContentValues cv = new ContentValues();
        cv.put("Status", item.status.code);
        cv.put("FilePath", item.file.getAbsolutePath());
        cv.put("BytesTotal", item.bytesTotal);
        cv.put("BytesDownloaded", item.bytesDownloaded);
        cv.put("LastModified", item.lastModified);
        cv.put("HeaderETag", item.headerETag);
        cv.put(ItemsContract.QUEUE_ORDER, item.queueOrder);
        cv.put("RetryCount", item.retryCount);
        cv.put("MapPid", item.mapPid);
        cv.put("MapName", item.mapName);
        cv.put("MapImage", item.mapImage);
        cv.put("MapVersion", item.mapVersion);
        cv.put("MapZipfilename", item.mapZipfilename);
        cv.put("MapFilename", item.mapFilename);
        cv.put("MapRu", item.mapRu);
        cv.put("MapUk", item.mapUk);
        // fromCursor stores _id in rowId, so this targets the item's own row.
        resolver.update(ContentUris.withAppendedId(uri, item.rowId), cv, null, null);
    }

    public static DownloadItem getById(ContentResolver resolver, long id) {
        // -1 is the sentinel from getActiveId and returns null without a query; any other id is
        // looked up in either partition.
        if (id == -1) {
            return null;
        }
        Cursor cursor = resolver.query(ContentUris.withAppendedId(ItemsContract.HISTORY_URI, id), ItemsContract.PROJECTION, null, null, null);
        DownloadItem result = null;
        if (cursor.moveToFirst()) {
            result = fromCursor(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * Renumbers queued rows to 0, 1, 2... in their current QueueOrder order, e.g. orders -2.0,
     * -1.0, 0.0 become 0, 1, 2; each row is a separate update and notification.
     */
    public static void resetQueueOrder(ContentResolver resolver) {
        Uri uri = ItemsContract.QUEUE_URI;
        ContentValues cv = new ContentValues();
        Cursor cursor = resolver.query(uri, ItemsContract.PROJECTION, null, null, ItemsContract.QUEUE_ORDER);
        for (int i = 0; cursor.moveToNext(); i++) {
            cv.clear();
            cv.put(ItemsContract.QUEUE_ORDER, i);
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            resolver.update(ContentUris.withAppendedId(uri, id), cv, null, null);
        }
        cursor.close();
    }

    public static void updateItem(ContentResolver resolver, DownloadItem item) {
        updateItemAt(resolver, ItemsContract.QUEUE_URI, item);
    }

    /**
     * The provider ANDs this clause with its queue filter, so only WAITING and RUNNING rows revert
     * to PENDING, and the count changed is returned. The new status stays in the queue, so the
     * history URI is not notified.
     */
    public static int requeueWaiting(ContentResolver resolver) {
        String where = "Status IN (" + DownloadStatus.WAITING + ", " + DownloadStatus.RUNNING + ")";
        ContentValues cv = new ContentValues();
        cv.put("Status", DownloadStatus.PENDING.code);
        return resolver.update(ItemsContract.QUEUE_URI, cv, where, null);
    }

    /**
     * The caller owns the returned cursor and must close it; with no sort given, the provider
     * orders it by QueueOrder.
     */
    public static Cursor queryQueue(ContentResolver resolver) {
        return resolver.query(ItemsContract.QUEUE_URI, ItemsContract.PROJECTION, null, null, null);
    }

    /**
     * Returns the newest history row by LastModified, or null when the history is empty.
     */
    public static DownloadItem getLastModified(ContentResolver resolver) {
        Cursor cursor = resolver.query(ItemsContract.HISTORY_URI, ItemsContract.PROJECTION, null, null, "LastModified DESC");
        DownloadItem result = null;
        if (cursor.moveToFirst()) {
            result = fromCursor(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the PENDING row with the lowest QueueOrder; while orders come only from
     * insertDownload, that is the most recently queued pending item.
     */
    public static DownloadItem getPending(ContentResolver resolver) {
        Cursor cursor = resolver.query(ItemsContract.QUEUE_URI, ItemsContract.PROJECTION, "Status=" + DownloadStatus.PENDING, null,
                ItemsContract.QUEUE_ORDER);
        DownloadItem result = null;
        if (cursor.moveToFirst()) {
            result = fromCursor(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * With no sort given, the provider orders by QueueOrder, so this returns the first WAITING or
     * RUNNING row in queue order, or null.
     */
    public static DownloadItem getActive(ContentResolver resolver) {
        String where = "Status IN (" + DownloadStatus.WAITING + ", " + DownloadStatus.RUNNING + ")";
        Cursor cursor = resolver.query(ItemsContract.QUEUE_URI, ItemsContract.PROJECTION, where, null, null);
        DownloadItem result = null;
        if (cursor.moveToFirst()) {
            result = fromCursor(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * Expects every column read here to be in the cursor, as ItemsContract.PROJECTION supplies;
     * rowId keeps _id so later updates can address the same row.
     */
    public static DownloadItem fromCursor(Cursor cursor) {
        DownloadItem item = new DownloadItem();
        item.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        item.status = DownloadStatus.fromCode(cursor.getInt(cursor.getColumnIndex("Status")));
        item.downloadUrl = cursor.getString(cursor.getColumnIndex("DownloadUrl"));
        item.file = new File(cursor.getString(cursor.getColumnIndex("FilePath")));
        item.tempFile = new File(cursor.getString(cursor.getColumnIndex("TempFilePath")));
        item.lastModified = cursor.getLong(cursor.getColumnIndex("LastModified"));
        item.bytesTotal = cursor.getLong(cursor.getColumnIndex("BytesTotal"));
        item.bytesDownloaded = cursor.getLong(cursor.getColumnIndex("BytesDownloaded"));
        item.headerETag = cursor.getString(cursor.getColumnIndex("HeaderETag"));
        item.queueOrder = cursor.getLong(cursor.getColumnIndex(ItemsContract.QUEUE_ORDER));
        item.retryCount = cursor.getInt(cursor.getColumnIndex("RetryCount"));
        item.mapPid = cursor.getString(cursor.getColumnIndex("MapPid"));
        item.mapName = cursor.getString(cursor.getColumnIndex("MapName"));
        item.mapImage = cursor.getString(cursor.getColumnIndex("MapImage"));
        item.mapVersion = cursor.getFloat(cursor.getColumnIndex("MapVersion"));
        item.mapZipfilename = cursor.getString(cursor.getColumnIndex("MapZipfilename"));
        item.mapFilename = cursor.getString(cursor.getColumnIndex("MapFilename"));
        item.mapRu = cursor.getString(cursor.getColumnIndex("MapRu"));
        item.mapUk = cursor.getString(cursor.getColumnIndex("MapUk"));
        return item;
    }

    /**
     * Reads only _id and returns -1 when no row is WAITING or RUNNING.
     */
    public static long getActiveId(ContentResolver resolver) {
        String where = "Status IN (" + DownloadStatus.WAITING + ", " + DownloadStatus.RUNNING + ")";
        Cursor cursor = resolver.query(ItemsContract.QUEUE_URI, ItemsContract.ID_PROJECTION, where, null, ItemsContract.QUEUE_ORDER);
        long id = -1;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return id;
    }

    /**
     * Returns the smallest QueueOrder among queued rows, truncated to int by getInt, or 0 for an
     * empty queue; e.g. a first order of -2.0 returns -2, and insertDownload then assigns -3.0.
     */
    public static double getNextQueueOrder(ContentResolver resolver) {
        int result = 0;
        Cursor cursor = resolver.query(ItemsContract.QUEUE_URI, ItemsContract.QUEUE_ORDER_PROJECTION, null, null, ItemsContract.QUEUE_ORDER);
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }
}
