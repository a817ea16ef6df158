/*
 * Shows the saved search history as a list grouped by day, with rows loaded by a background
 * loader. onAttach requires the host activity to implement OnMapListener and
 * HistorySearchListener, onCreateView finds the list and progress bar, and onActivityCreated
 * attaches the adapter and starts loader 2, whose cursor comes from HistoryDao.queryAll.
 * handleLoadResult fills a per-row "starts a new day" flag array that the adapter's bindView reads
 * by cursor position. Tapping a row rebuilds places from the stored item, hands them to the map
 * listener and dismisses the search. The context menu deletes one row or all rows, and either
 * action reloads the list through refresh.
 */
package org.prirerel.smartmapsoffline.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.Poi;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.search.history.HistoryDao;
import org.prirerel.smartmapsoffline.search.history.HistoryItem;
import org.prirerel.smartmapsoffline.util.AppLog;
import org.prirerel.smartmapsoffline.util.DateUtils;
import org.prirerel.smartmapsoffline.util.FormatUtils;
import org.prirerel.views.SmartProgressBar;

public class HistorySearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private BaseActivity baseActivity;
    private Activity mActivity;

    private SettingsStore settingsStore;
    private OnMapListener mapListener;

    private HistoryCursorAdapter adapter;
    private ListView listView;

    private SmartProgressBar progressBar;
    /**
     * One flag per cursor row, true where that row opens a new day section. It is rebuilt on each
     * non-empty load and indexed by cursor position in bindView.
     */
    private boolean[] sectionHeaders;

    private HistorySearchListener listener;

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    private LoaderManager loaderManager;

    public HistorySearchFragment() {
    }


    /**
     * Runs from onLoadFinished. The non-empty branch acts only for loader id 2, the only id this
     * fragment starts.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        // An empty or null result shows the empty state and hands the adapter that result, as the
        // loader closes the cursor it had before.
        if (data == null || data.getCount() <= 0) {
            showEmptyState();
            adapter.swapCursor(data);
        }
        else {
            switch (loader.getId()) {
                case 2:
                    Cursor cursor = data;

                    showProgress();

                    // A row starts a new section when its day differs from the previous row's
                    sectionHeaders = new boolean[cursor.getCount()];
                    int i = 0;
                    // Starting at -1 makes the first row open a section. A cursor the loader hands
                    // over again is left where the list last read it, so it is moved before its
                    // first row.
                    long prevDate = -1;
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        // Rows are compared by the value startOfDay returns for their Modified
                        // column. Three rows whose day values are A, A, B give the flags true,
                        // false, true.
                        long date = DateUtils.startOfDay(cursor.getLong(cursor.getColumnIndex("Modified")));
                        if (prevDate != date) {
                            sectionHeaders[i] = true;
                        } else
                            sectionHeaders[i] = false;

                        i++;
                        prevDate = date;
                    }

                    hideProgress();
                    // When the adapter has been set to null, a new adapter is made around the
                    // cursor; otherwise the cursor is swapped in and the old one is left open for
                    // the loader to close.
                    if (adapter == null)
                        adapter = new HistoryCursorAdapter(mActivity, cursor);
                    else
                        adapter.swapCursor(cursor);
                    break;
            }
        }
    }


    /**
     * The row's HistoryItem comes from the tag that bindView set; parent, position and _id are not
     * used. After the delete by rowId, refresh runs a new query, so the list and its section flags
     * are rebuilt.
     */
    public void deleteItem(AdapterView<?> parent, View v, int position, long _id) {
        HistoryItem item = (HistoryItem)v.getTag();
        if (item != null) {
            HistoryDao.deleteById(mActivity, item.rowId);
            refresh();
        }
    }


    /**
     * Removes every history row, whichever row opened the menu. The reload that follows then comes
     * back empty and shows the empty state.
     */
    public void clearAllHistory(AdapterView<?> parent, View v, int position, long _id) {
        HistoryDao.clearAll(mActivity);
        refresh();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        settingsStore = SettingsStore.getInstance(mActivity);
        // The adapter starts with no cursor, so the list stays empty until the first load arrives.
        adapter = new HistoryCursorAdapter(mActivity, null);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        loaderCallbacks = this;
        loaderManager = getLoaderManager();
        // initLoader either creates the loader through onCreateLoader or reuses an existing loader
        // with id 2 and delivers its last result again.
        loaderManager.initLoader(2, null, loaderCallbacks);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.mActivity = activity;
        // A host that is not a BaseActivity makes this cast throw a ClassCastException with no
        // message.
        baseActivity = (BaseActivity)activity;

        // Rethrows with a message that names the interface the host is missing.
        try {
            mapListener = (OnMapListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMapListener");
        }

        try {
            listener = (HistorySearchListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement HistorySearchListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Context menu selections are offered to every fragment, so only items in group4 are
        // handled here. Other items go to the superclass so another fragment can handle them.
        if (item.getGroupId() == R.id.group4) {
            if (item.getItemId() == R.id.clearItem) {
                deleteItem(listView, info.targetView, info.position, info.id);
                return true;
            }
            else if (item.getItemId() == R.id.clearHistoryItem) {
                clearAllHistory(listView, info.targetView, info.position, info.id);
                return true;
            }
            else
                return super.onContextItemSelected(item);
        }
        else
            return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // A menu is built only for rows whose view carries a HistoryItem tag, which bindView sets.
        // A row that has not been bound gets no menu.
        if (v.getId() == R.id.historySearchList) {
            HistoryItem item = (HistoryItem)((AdapterView.AdapterContextMenuInfo)menuInfo).targetView.getTag();
            if (item != null) {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.history_search_context, menu);
                menu.setHeaderTitle(R.string.text_menu_actions);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // id and args are ignored, so every loader this fragment asks for is a
        // HistoryCursorLoader.
        return new HistoryCursorLoader(mActivity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_history, container, false);

        progressBar = rootView.findViewById(R.id.smartProgressBar);
        // Keeps the progress bar drawn above the list.
        progressBar.bringToFront();

        listView = rootView.findViewById(R.id.historySearchList);
        View emptyView = rootView.findViewById(R.id.emptyHistorySearch);
        // The ListView shows emptyView whenever the adapter has no rows.
        listView.setEmptyView(emptyView);
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        try {
            // Destroys loader 2 and gives the adapter a null cursor through changeCursor, which
            // closes the old cursor. Any Throwable is swallowed so that super.onDetach still runs.
            getLoaderManager().destroyLoader(2);

            if(adapter!= null) {
                adapter.changeCursor(null);
                adapter = null;
            }
        } catch (Throwable e) {
        }
        super.onDetach();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        HistoryItem item = (HistoryItem)view.getTag();
        if (item != null) {
            // Each deeper level is built only when the level above it is filled. For example,
            // buildingFilled is ignored unless both cityFilled and streetFilled are true, and the
            // missing levels are passed as null.
            if (!item.isPoi) {
                // History rows hold longitudes in Lat* and latitudes in Lon* (saveSelection, openPoi).
                Poi location = new Poi();
                location.id = item.id1;
                location.title = item.title1;
                location.type = item.type1;
                location.longitude = item.lat1;
                location.latitude = item.lon1;

                Poi city = null;
                Poi street = null;
                Poi building = null;
                if (item.cityFilled) {
                    city = new Poi();
                    city.id = item.id2;
                    city.title = item.title2;
                    city.type = item.type2;
                    city.longitude = item.lat2;
                    city.latitude = item.lon2;

                    if (item.streetFilled) {
                        street = new Poi();
                        street.id = item.id3;
                        street.title = item.title3;
                        street.type = item.type3;
                        street.longitude = item.lat3;
                        street.latitude = item.lon3;

                        if (item.buildingFilled) {
                            building = new Poi();
                            building.id = item.id4;
                            building.title = item.title4;
                            building.type = item.type4;
                            building.longitude = item.lat4;
                            building.latitude = item.lon4;
                        }
                    }
                }
                mapListener.selectPlaces(location, city, street, building);
            }
            else {
                // lat1 goes into selectPlace's longitude slot, which matches the swap used in the
                // branch above.
                mapListener.selectPlace(item.title1, item.lat1, item.lon1);
            }
            // Runs after either branch, so every tap on a bound row ends the search.
            listener.onSearchDismissed();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Returning false leaves the long press unconsumed so the registered context menu can
        // open.
        return false;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        handleLoadResult(loader, data);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor drops the cursor without closing it, because the loader that is being reset
        // owns it.
        adapter.swapCursor(null);
    }


    @Override
    public void onResume() {
        AppLog.verboseDebug("HistorySearchFragment.onResume");
        super.onResume();
    }


    @Override
    public void onStart() {
        AppLog.verboseDebug("HistorySearchFragment.onStart");
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * restartLoader discards the current load and runs a new query. Before onActivityCreated,
     * loaderManager is null and a call does nothing.
     */
    public void refresh() {
        if (loaderManager != null)
            loaderManager.restartLoader(2, null, this);
    }


    public void showEmptyState() {
        if (progressBar != null) {
            progressBar.setEmptyContent(R.string.desc_empty, R.drawable.empty_list);
            progressBar.showEmpty();
        }
    }


    public void showProgress() {
        // start is called only when the bar is not already running, so a running animation is not
        // restarted.
        if (progressBar != null && !progressBar.isRunning())
            progressBar.start();
    }


    public void hideProgress() {
        if (progressBar != null)
            progressBar.stop();
    }


    /**
     * Static, so it holds no reference to the fragment. loadInBackground runs on a worker thread
     * and returns the full history cursor.
     */
    static class HistoryCursorLoader extends CursorLoader {
        Context context;


        public HistoryCursorLoader(Context context) {
            super(context);
            this.context = context;
        }


        @Override
        public Cursor loadInBackground() {
            return HistoryDao.queryAll(context);
        }

    }

    /**
     * An inner class, so bindView can read the fragment's sectionHeaders and getResources.
     */
    private class HistoryCursorAdapter extends CursorAdapter {
        private Context context;
        private LayoutInflater inflater;


        public HistoryCursorAdapter(Context context, Cursor cursor) {
            // true asks the adapter to requery its cursor when the cursor reports a content
            // change.
            super(context, cursor, true /* auto-requery */);
            this.context = context;
            inflater = LayoutInflater.from(context);
        }


        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            // The tag set here is what onItemClick, onCreateContextMenu and deleteItem read back.
            HistoryItem item = HistoryDao.fromCursor(cursor);
            v.setTag(item);

            Resources resources = getResources();

            TextView sectionText = v.findViewById(R.id.sectionText);
            sectionText.setText(FormatUtils.formatDay(resources, item.modified));

            TextView sectionSeparator = v.findViewById(R.id.sectionSeparator);

            // The bound is checked before indexing the flags. A row past the end of the array
            // keeps whatever visibility its view already had.
            if (cursor.getPosition() < sectionHeaders.length) {
                sectionText.setVisibility(sectionHeaders[cursor.getPosition()] ? View.VISIBLE : View.GONE);
                sectionSeparator.setVisibility(!sectionHeaders[cursor.getPosition()] ? View.GONE : View.VISIBLE);
            }

            if (item.isPoi)
                ((ImageView)v.findViewById(R.id.iconImage)).setImageResource(R.drawable.btn_point);
            else
                ((ImageView)v.findViewById(R.id.iconImage)).setImageResource(R.drawable.btn_search);

            ((TextView)v.findViewById(R.id.titleText)).setText(item.mName);
            ((TextView)v.findViewById(R.id.timeText)).setText(FormatUtils.formatTime(resources, item.modified));
        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.history_search_item, parent, false);
        }

    }

    /**
     * Implemented by the host activity. It is called after a history row is tapped.
     */
    public interface HistorySearchListener {
        void onSearchDismissed();
    }
}
