/*
 * Shows every track row, newest id first, in a single-choice list backed by a cursor that lives as
 * long as the screen. After the adapter is set, the cursor is walked once to check the row whose
 * id matches the caller's extra. Both the tap and the long press build the track URI from the
 * adapter's row id.
 */
package org.prirerel.actions;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import org.prirerel.c.SegmentsContract.Tracks;
import org.prirerel.smartmapsoffline.R;

/**
 * Lists the recorded tracks, the one of extra "_id" marked. A tap returns RESULT_OK with the
 * track's URI; a long press opens its statistics.
 */
public class TrackList extends AppCompatActivity {

    /**
     * Stays open for the adapter's use and is closed only in onDestroy; it is null if the query
     * returns none.
     */
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_list);
        setTitle(R.string.tracks_list_title);

        ListView list = findViewById(R.id.track_list);
        list.setEmptyView(findViewById(R.id.track_list_empty));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The _ID column is needed by SimpleCursorAdapter, and it also supplies the row id passed
        // to both click listeners.
        cursor = getContentResolver().query(Tracks.CONTENT_URI,
                new String[]{Tracks._ID, Tracks.NAME}, null, null, Tracks._ID + " DESC");
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_activated_1, cursor,
                new String[]{Tracks.NAME}, new int[]{android.R.id.text1}, 0));

        // Without the extra, -1 is compared; the provider's AUTOINCREMENT ids are positive, so
        // then no row is checked.
        long current = getIntent().getLongExtra(Tracks._ID, -1);
        // The loop ends at the first position moveToPosition rejects, that is, after the last row.
        // An empty or null cursor checks nothing.
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            if (cursor.getLong(0) == current) {
                list.setItemChecked(i, true);
            }
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the row's _ID, so a tap on id 7 returns the tracks URI with "/7" appended.
                setResult(Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Tracks.CONTENT_URI, id)));
                finish();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(TrackList.this, Statistics.class)
                        .setData(ContentUris.withAppendedId(Tracks.CONTENT_URI, id)));
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The query may have returned null, and then there is nothing to close.
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
