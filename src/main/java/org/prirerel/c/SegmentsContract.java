/*
 * Names shared by TracksProvider and its clients: the authority and base URI, the MIME types that
 * getType returns, and the columns of the three tables. Segment and waypoint URIs are built by
 * appending path parts to a track URI.
 */
package org.prirerel.c;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and URIs of the tracks provider: tracks, tracks/<id>/segments and
 * tracks/<id>/segments/<sid>/waypoints. CONTENT_URI is the tracks URI; a track id appended to it
 * names one track.
 */
public final class SegmentsContract {

    /**
     * TracksProvider registers all its matcher paths under this authority.
     */
    public static final String AUTHORITY = "org.prirerel.smartmapsoffline.tracks";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tracks");

    public static final class Tracks implements BaseColumns {
        /**
         * Alias, so callers using Tracks reach the same base URI.
         */
        public static final Uri CONTENT_URI = SegmentsContract.CONTENT_URI;
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.prirerel.track";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.prirerel.track";

        public static final String NAME = "name";
        public static final String CREATION_TIME = "creationtime";
    }

    public static final class Segments implements BaseColumns {
        /**
         * Set by the provider from the insert URI's track id; callers need not supply it.
         */
        public static final String TRACK = "track";
    }

    public static final class Waypoints implements BaseColumns {
        /**
         * Set by the provider from the insert URI's segment id.
         */
        public static final String SEGMENT = "segment";
        public static final String TIME = "time";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String ALTITUDE = "altitude";
        public static final String SPEED = "speed";
        public static final String ACCURACY = "accuracy";
    }
}
