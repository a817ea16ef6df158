/*
 * SQLite-backed content provider with three tables linked by plain parent-id columns,
 * segments.track and waypoints.segment. The UriMatcher maps each path to a table and, where the
 * path has one, an id. query adds that id as an equality condition ahead of the caller's
 * selection, and insert writes it into the new row's parent column. Queries default to _id order
 * and are registered for change notifications on their URI. Updates and deletes always throw.
 */
package org.prirerel.c;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import org.prirerel.c.SegmentsContract.Segments;
import org.prirerel.c.SegmentsContract.Tracks;
import org.prirerel.c.SegmentsContract.Waypoints;

/**
 * Stores recorded tracks: a track has segments (one per run between pauses), a segment has
 * waypoints. Each insert notifies the URI it was made on.
 */
public class TracksProvider extends ContentProvider {

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Schema version 1. onUpgrade does nothing, so raising the version runs no migration.
            super(context, "tracks.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, creationtime INTEGER);");
            // No foreign keys are declared; the parent links hold only what insert writes.
            db.execSQL("CREATE TABLE segments (_id INTEGER PRIMARY KEY AUTOINCREMENT, track INTEGER);");
            db.execSQL("CREATE TABLE waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, segment INTEGER, time INTEGER, latitude REAL, longitude REAL, altitude REAL, speed REAL, accuracy REAL);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The # parts match only digits. Any other URI gives NO_MATCH, and query and insert throw for
     * it.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int TRACKS = 1;
    private static final int TRACK_ID = 2;
    private static final int SEGMENTS = 3;
    private static final int SEGMENT_ID = 4;
    private static final int WAYPOINTS = 5;

    static {
        URI_MATCHER.addURI(SegmentsContract.AUTHORITY, "tracks", TRACKS);
        URI_MATCHER.addURI(SegmentsContract.AUTHORITY, "tracks/#", TRACK_ID);
        URI_MATCHER.addURI(SegmentsContract.AUTHORITY, "tracks/#/segments", SEGMENTS);
        URI_MATCHER.addURI(SegmentsContract.AUTHORITY, "tracks/#/segments/#", SEGMENT_ID);
        URI_MATCHER.addURI(SegmentsContract.AUTHORITY, "tracks/#/segments/#/waypoints", WAYPOINTS);
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only track URIs have MIME types; segment and waypoint URIs return null.
        switch (URI_MATCHER.match(uri)) {
            case TRACKS:
                return Tracks.CONTENT_TYPE;
            case TRACK_ID:
                return Tracks.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String column = null;
        String value = null;
        switch (URI_MATCHER.match(uri)) {
            case TRACKS:
                table = "tracks";
                break;
            case TRACK_ID:
                table = "tracks";
                column = Tracks._ID;
                // For tracks/7 the path segments are "tracks","7", so index 1 holds the track id.
                value = uri.getPathSegments().get(1);
                break;
            case SEGMENTS:
                table = "segments";
                column = Segments.TRACK;
                value = uri.getPathSegments().get(1);
                break;
            case SEGMENT_ID:
                table = "segments";
                column = Segments._ID;
                // Index 3 is the segment id in tracks/7/segments/5. Only that id filters; the
                // track id in the path is not used.
                value = uri.getPathSegments().get(3);
                break;
            case WAYPOINTS:
                table = "waypoints";
                column = Waypoints.SEGMENT;
                value = uri.getPathSegments().get(3);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (column != null) {
            // Example: selection "time > ?" with args {"100"} on segment 5's waypoints becomes
            // "segment = ? AND (time > ?)" with args {"5","100"}. The path id always binds first.
            selection = column + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = value;
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        // Rows come in insertion order unless the caller asks otherwise.
        Cursor cursor = dbHelper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder);
        // Inserts notify the URI they were made on, so a cursor from that same URI learns of new
        // rows.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy, so the parent column put below does not change the caller's values.
        ContentValues row = new ContentValues(values);
        String table;
        // TRACK_ID and SEGMENT_ID are not insert targets and fall to the default, which throws.
        switch (URI_MATCHER.match(uri)) {
            case TRACKS:
                table = "tracks";
                break;
            case SEGMENTS:
                table = "segments";
                // The id from the path overrides any track value the caller passed.
                row.put(Segments.TRACK, Long.parseLong(uri.getPathSegments().get(1)));
                break;
            case WAYPOINTS:
                table = "waypoints";
                row.put(Waypoints.SEGMENT, Long.parseLong(uri.getPathSegments().get(3)));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = dbHelper.getWritableDatabase().insert(table, null, row);
        // SQLiteDatabase.insert returns -1 when the row is not written.
        if (id < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // For example, inserting on tracks/7/segments with new id 12 returns tracks/7/segments/12,
        // which matches SEGMENT_ID.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Tracks are not updated: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Tracks are not deleted: " + uri);
    }
}
