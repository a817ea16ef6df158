/*
 * Serves map download records and transfer statistics from a private SQLite database through
 * content URIs. A single Item table holds both the download queue and the history. Queue URIs see
 * rows whose Status is PENDING, WAITING or RUNNING, history URIs see every other row, and the
 * per-id URIs of both reach any row by _id regardless of Status. Each write notifies the URI it
 * touched, and an update that moves rows across the queue/history boundary also notifies the other
 * side, so cursors returned by query can refresh. Inserts are accepted only on the queue and stats
 * collection URIs.
 */
package org.prirerel.smartmapsoffline.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TimingLogger;

import org.prirerel.smartmapsoffline.data.DataContract.ItemsContract;
import org.prirerel.smartmapsoffline.data.DataContract.StatsContract;

public class DataProvider extends ContentProvider {

    /**
     * Creates and versions the "download" database; both tables are built when a database is first
     * opened at version 1.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "download", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Item keeps one row per download with its file paths, byte progress, map metadata and
            // a REAL QueueOrder, which DownloadDao sets to one less than the current first value
            // when queueing.
            db.execSQL("CREATE TABLE Item (_id INTEGER PRIMARY KEY AUTOINCREMENT, Status INTEGER, DownloadUrl TEXT, MapPid TEXT, MapName TEXT, MapImage TEXT, FilePath TEXT, TempFilePath TEXT, MapVersion INTEGER, MapZipfilename TEXT, MapFilename TEXT, MapRu TEXT, MapUk TEXT, BytesTotal INTEGER, BytesDownloaded INTEGER, LastModified INTEGER, QueueOrder REAL, HeaderETag TEXT, RetryCount INTEGER);");
            db.execSQL("CREATE TABLE Stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, Date INTEGER, ConnectionType INTEGER, Bytes INTEGER, TimeTaken INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops both tables and their rows before recreating them, so any version
            // change loses all queued downloads, history and statistics.
            db.execSQL("DROP TABLE IF EXISTS Stats");
            db.execSQL("DROP TABLE IF EXISTS Item");
            onCreate(db);
        }
    }

    /**
     * Maps paths under the provider authority to the match codes below; '#' segments match only
     * digits, so lastPathSegment in the ID cases is numeric when it is spliced into SQL.
     */
    private static final UriMatcher URI_MATCHER;
    private static final int ITEMS = 1;
    private static final int ITEM_ID = 2;
    private static final int HISTORY = 5;
    private static final int HISTORY_ID = 6;
    private static final int STATS = 7;
    private static final int STATS_ID = 8;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("org.prirerel.smartmapsoffline", "items/queue", ITEMS);
        URI_MATCHER.addURI("org.prirerel.smartmapsoffline", "items/queue/#", ITEM_ID);
        URI_MATCHER.addURI("org.prirerel.smartmapsoffline", "items/history", HISTORY);
        URI_MATCHER.addURI("org.prirerel.smartmapsoffline", "items/history/#", HISTORY_ID);
        URI_MATCHER.addURI("org.prirerel.smartmapsoffline", "stats", STATS);
        URI_MATCHER.addURI("org.prirerel.smartmapsoffline", "stats/#", STATS_ID);
    }

    /**
     * Created in onCreate; the database file itself is opened lazily on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    private DatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (URI_MATCHER.match(uri)) {
            case ITEM_ID:
            case HISTORY_ID:
                // The ID is ANDed with any caller selection, e.g. items/history/7 with "Status=5"
                // becomes "_id=7 AND Status=5". The ID cases add no Status filter, so a history ID
                // can delete a queued row.
                selection = "_id=" + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " AND " + selection);
                count = db.delete("Item", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case ITEMS:
                // On a collection URI only that partition's rows are deleted; with a null
                // selection every queued row goes.
                selection = "Status IN (" + DownloadStatus.PENDING + ", " + DownloadStatus.WAITING + ", " + DownloadStatus.RUNNING + ")" +
                        (TextUtils.isEmpty(selection) ? "" : " AND " + selection);
                count = db.delete("Item", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case HISTORY:
                selection = "Status NOT IN (" + DownloadStatus.PENDING + ", " + DownloadStatus.WAITING + ", " + DownloadStatus.RUNNING + ")" +
                        (TextUtils.isEmpty(selection) ? "" : " AND " + selection);
                count = db.delete("Item", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            // No break here: after narrowing the selection to the ID, STATS_ID falls through to
            // the shared Stats delete and notification.
            case STATS_ID:
                selection = "_id=" + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " AND " + selection);
            case STATS:
                count = db.delete("Stats", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = URI_MATCHER.match(uri);
        switch (match) {
            case ITEMS:
            case HISTORY:
                return ItemsContract.CONTENT_TYPE;
            case ITEM_ID:
                return ItemsContract.CONTENT_ITEM_TYPE;
            case HISTORY_ID:
                return ItemsContract.CONTENT_ITEM_TYPE;
            case STATS:
                return StatsContract.CONTENT_TYPE;
            case STATS_ID:
                return StatsContract.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // TimingLogger records and dumps only when the "DbTiming" tag is loggable at VERBOSE, so
        // the splits below normally produce no output.
        TimingLogger timings = new TimingLogger("DbTiming", "DataProvider.insert uri=" + uri.getPath());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = -1;
        switch (URI_MATCHER.match(uri)) {
            case ITEMS:
                Integer status = values.getAsInteger("Status");
                // Queue inserts must carry PENDING; any other status throws before the database is
                // written.
                if (status == DownloadStatus.PENDING.code) {
                    // "DownloadUrl" is the null-column hack, which lets an empty ContentValues
                    // still insert a row.
                    id = db.insert("Item", "DownloadUrl", values);
                } else {
                    throw new IllegalArgumentException("Item inserted in 'queue' subtable must have 'Pending' status");
                }
                break;
            case STATS:
                id = db.insert("Stats", StatsContract.COLUMN_CONNECTION_TYPE, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure, which becomes an SQLException here; ID URIs
        // never reach this point because the default case throws.
        if (id < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        timings.addSplit("DB part");

        // The notification uses the child URI, e.g. items/queue/12; cursors whose notification URI
        // is items/queue observe descendants and are notified as well.
        Uri newUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(newUri, null);
        timings.addSplit("Notify part");
        timings.dumpToLog();
        return newUri;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        TimingLogger timings = new TimingLogger("DbTiming", "DataProvider.query uri=" + uri.getPath());
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String order;
        switch (URI_MATCHER.match(uri)) {
            case ITEMS:
                builder.setTables("Item");
                // Queue reads are limited to the active statuses and ordered by QueueOrder unless
                // the caller supplies a sort.
                builder.appendWhere("Status IN (" + DownloadStatus.PENDING + ", " + DownloadStatus.WAITING + ", " + DownloadStatus.RUNNING + ")");
                order = TextUtils.isEmpty(sortOrder) ? ItemsContract.QUEUE_ORDER : sortOrder;
                break;
            case HISTORY:
                builder.setTables("Item");
                builder.appendWhere("Status NOT IN (" + DownloadStatus.PENDING + ", " + DownloadStatus.WAITING + ", " + DownloadStatus.RUNNING + ")");
                // History defaults to the most recently modified row first.
                order = TextUtils.isEmpty(sortOrder) ? "LastModified DESC" : sortOrder;
                break;
            case ITEM_ID:
            case HISTORY_ID:
                builder.setTables("Item");
                // ID reads apply no Status filter, so items/queue/# and items/history/# return the
                // same row.
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                order = sortOrder;
                break;
            case STATS:
                builder.setTables("Stats");
                order = TextUtils.isEmpty(sortOrder) ? StatsContract.DATE : sortOrder;
                break;
            case STATS_ID:
                builder.setTables("Stats");
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                order = sortOrder;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, order);
        // Ties the cursor to the request URI so a notifyChange on it or on a child URI reaches the
        // cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        timings.addSplit("DB part");
        timings.dumpToLog();
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        TimingLogger timings = new TimingLogger("DbTiming", "DataProvider.update uri=" + uri.getPath());
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Set only when an update may move rows into the other partition; stays null for Stats and
        // for status changes that keep rows on the same side.
        Uri notificationUri = null;
        switch (URI_MATCHER.match(uri)) {
            case ITEMS:
                // The caller's selection is ANDed with the queue filter, so only active rows can
                // be changed by this case.
                count = db.update("Item", values,
                        "Status IN (" + DownloadStatus.PENDING + ", " + DownloadStatus.WAITING + ", " + DownloadStatus.RUNNING + ")" +
                                (TextUtils.isEmpty(selection) ? "" : " AND " + selection),
                        selectionArgs);
                Integer newStatus = values.getAsInteger("Status");
                // an item leaving the queue also changes the history
                if (newStatus != null
                        && !(newStatus == DownloadStatus.PENDING.code || newStatus == DownloadStatus.WAITING.code || newStatus == DownloadStatus.RUNNING.code)) {
                    notificationUri = ItemsContract.HISTORY_URI;
                }
                break;
            case ITEM_ID:
                // ID updates filter by _id only; the status check below decides whether the
                // matching history ID also needs a notification.
                count = db.update("Item", values, "_id=" + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " AND " + selection),
                        selectionArgs);
                newStatus = values.getAsInteger("Status");
                if (newStatus != null
                        && !(newStatus == DownloadStatus.PENDING.code || newStatus == DownloadStatus.WAITING.code || newStatus == DownloadStatus.RUNNING.code)) {
                    notificationUri = Uri.withAppendedPath(ItemsContract.HISTORY_URI, uri.getLastPathSegment());
                }
                break;
            case HISTORY:
                // The caller's selection is ANDed with the history filter, so only finished rows
                // are changed.
                count = db.update(
                        "Item",
                        values,
                        "Status NOT IN (" + DownloadStatus.PENDING + ", " + DownloadStatus.WAITING + "," + DownloadStatus.RUNNING + ")" +
                                (TextUtils.isEmpty(selection) ? "" : " AND " + selection), selectionArgs);
                newStatus = values.getAsInteger("Status");
                // an item moved back into the queue also changes the queue
                if (newStatus != null
                        && (newStatus == DownloadStatus.PENDING.code || newStatus == DownloadStatus.WAITING.code || newStatus == DownloadStatus.RUNNING.code)) {
                    notificationUri = ItemsContract.QUEUE_URI;
                }
                break;
            case HISTORY_ID:
                count = db.update("Item", values, "_id=" + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " AND " + selection),
                        selectionArgs);
                newStatus = values.getAsInteger("Status");
                if (newStatus != null
                        && (newStatus == DownloadStatus.PENDING.code || newStatus == DownloadStatus.WAITING.code || newStatus == DownloadStatus.RUNNING.code)) {
                    notificationUri = Uri.withAppendedPath(ItemsContract.QUEUE_URI, uri.getLastPathSegment());
                }
                break;
            case STATS:
                count = db.update("Stats", values, selection, selectionArgs);
                break;
            case STATS_ID:
                count = db.update("Stats", values, "_id=" + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " AND " + selection),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        timings.addSplit("DB part");
        // The request URI is notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        if (notificationUri != null) {
            getContext().getContentResolver().notifyChange(notificationUri, null);
        }
        timings.addSplit("Notify part");
        timings.dumpToLog();
        return count;
    }

}
