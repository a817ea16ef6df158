/*
 * Shows the download history as a list grouped by day, with actions for each row. A CursorLoader
 * queries the history rows newest first. When it finishes, loadSections walks the cursor to flag
 * the first row of each day in sectionStarts, then swaps the cursor into HistoryAdapter. bindView
 * turns each row into a DownloadItem, stores it as the row view's tag, and shows or hides the day
 * header from those flags. A tap or long press opens a context menu whose actions read the tagged
 * DownloadItem back; only successful downloads can be opened or deleted, and both actions report
 * to the hosting activity through HistoryFragmentListener, which onAttach requires the activity to
 * implement.
 */
package org.prirerel.smartmapsoffline.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.data.DataContract;
import org.prirerel.smartmapsoffline.data.DownloadDao;
import org.prirerel.smartmapsoffline.data.DownloadItem;
import org.prirerel.smartmapsoffline.data.DownloadStatus;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.util.DateUtils;
import org.prirerel.smartmapsoffline.util.FormatUtils;

public class HistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener {

    private ListView listView;
    private HistoryAdapter adapter;
    /**
     * Holds one flag per cursor row, true where that row's day differs from the previous row's. It
     * is rebuilt on every load and read by bindView at the cursor position.
     */
    private boolean[] sectionStarts;
    /**
     * Set in onAttach; openMap and confirmDelete return early while it is still null.
     */
    private Activity mActivity;
    /**
     * The activity cast in onAttach; it receives openDownload and removeDownload.
     */
    private HistoryFragmentListener listener;
    /**
     * Assigned in onActivityCreated; it supplies the selected country, the download path and the
     * map info that deletion removes.
     */
    private SettingsStore settingsStore;

    public HistoryFragment() {
    }

    /**
     * Iterates over incoming Cursor, calculating where sections start/stop and
     * then updating {@link #adapter} with the new data.
     */
    public void loadSections(Loader<Cursor> loader, Cursor cursor) {
        // Sized to the row count so bindView can index it directly by cursor position.
        sectionStarts = new boolean[cursor.getCount()];
        int i = 0;
        // -1 stands for "no previous row", so the first row's day compares unequal unless
        // startOfDay itself yields -1.
        long lastDay = -1;
        // Starts before the first row, also when the loader hands back a cursor that binding has
        // already moved, so every row gets a flag.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            long time = cursor.getLong(cursor.getColumnIndex("LastModified"));
            long day = DateUtils.startOfDay(time);

            // Example: rows at 14:00 and 09:00 on one day, then one at 18:00 the day before, give
            // true, false, true, because rows arrive newest first.
            sectionStarts[i] = lastDay != day;

            i++;
            lastDay = day;
        }
        // The cursor is handed over only after the array is filled, so every row bound from it
        // finds its flag.
        adapter.swapCursor(cursor);

    }

    /**
     * Saves a successful download's map filename as the selected country and asks the listener to
     * open it. Rows without a tag, rows that did not succeed, and calls made before attach are
     * ignored.
     */
    public void openMap(AdapterView<?> parent, View view, int position, long id) {
        DownloadItem downloadItem = (DownloadItem) view.getTag();

        if (downloadItem == null || downloadItem.status != DownloadStatus.SUCCESS || mActivity == null)
            return;


        // Saved before the listener is told, so the new selection is already stored when
        // openDownload runs.
        settingsStore.selectedCountry = downloadItem.mapFilename;
        settingsStore.saveSelectedCountry();

        if (listener != null) {
            listener.openDownload();
        }

    }

    /**
     * Replaces the ad container's content with adView, or leaves it empty for null. getView() is
     * null before onCreateView, so this must be called after the view exists.
     */
    public void setAdView(View adView) {
        ViewGroup adContainer = getView().findViewById(R.id.adContainer);
        adContainer.removeAllViews();
        if (adView != null) adContainer.addView(adView);
    }

    /**
     * Asks before deleting the .map and .smdb files of a successful download, its map info and its
     * history row. The neutral button runs the deletion and the positive button only dismisses.
     */
    public void confirmDelete(AdapterView<?> parent, View view, int position, long id) {

        final DownloadItem item = (DownloadItem) view.getTag();

        // Uses the same guard as openMap: only successful downloads with an attached activity get
        // the dialog.
        if (item == null || item.status != DownloadStatus.SUCCESS || mActivity == null)
            return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

        alertDialog.setMessage(mActivity.getResources().getString(R.string.delete_download));
        alertDialog.setTitle(mActivity.getResources().getString(R.string.warning_delete_download));

        alertDialog.setNeutralButton(mActivity.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // downloadPath is joined without a separator, so it has to end with
                            // one for these paths to land inside it.
                            File f = new File(settingsStore.downloadPath + item.mapFilename + ".map");
                            if (f.exists()) {
                                f.delete();
                            }
                            f = new File(settingsStore.downloadPath + item.mapFilename + ".smdb");
                            if (f.exists()) {
                                f.delete();
                            }
                            // The map info key is the lower-cased filename plus .zip, so "Spain"
                            // becomes "spain.zip". Locale.US keeps the lower-casing independent of
                            // the device language.
                            settingsStore.removeMapInfo(item.mapFilename.toLowerCase(Locale.US) + ".zip");
                            // Runs last, after the files and map info are gone, and hands the
                            // history row id to the listener.
                            listener.removeDownload(item.rowId);
                        } catch (Exception e) {
                            // Any failure, including one thrown by the listener, is only logged,
                            // and the steps done before it stay done.
                            e.printStackTrace();
                        }
                    }
                });
        // Cancel has no listener, so it only closes the dialog.
        alertDialog.setPositiveButton(mActivity.getResources().getString(R.string.cancel), null);
        alertDialog.create().show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        settingsStore = SettingsStore.getInstance(getActivity());


        // The adapter starts without a cursor; the loader supplies one through onLoadFinished.
        adapter = new HistoryAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Long presses on rows are now routed to onCreateContextMenu.
        registerForContextMenu(listView);

        // Loader id 0 is the only loader here; initLoader reuses an existing loader with that id
        // across configuration changes.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;

        // Fails fast with a clear message when the activity does not implement the listener.
        try {
            listener = (HistoryFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement HistoryFragmentListener");
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean res;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if(item.getGroupId() == R.id.group3) {
            if(item.getItemId() == R.id.zoomToMap) {
                openMap(listView, info.targetView, info.position, info.id);
                res = true;
            }
            else if(item.getItemId() == R.id.removeMap) {
                confirmDelete(listView, info.targetView, info.position, info.id);
                res = true;
            }
            else {
                res =super.onContextItemSelected(item);
            }
        }
        else if (item.getGroupId() == R.id.group4) {
            res =super.onContextItemSelected(item);
        }
        else {
            res =super.onContextItemSelected(item);
        }
        return res;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,   ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int id=v.getId();
        switch (id){
            case R.id.historyList:
                DownloadItem downloadItem = (DownloadItem) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag();
                if (downloadItem == null) {
                    return;
                }
                MenuInflater inflater = getActivity().getMenuInflater();
                if(downloadItem.status == DownloadStatus.SUCCESS) {
                    inflater.inflate(R.menu.history_context, menu);
                } else {
                    inflater.inflate(R.menu.history_failed_context, menu);
                }
                menu.setHeaderTitle(R.string.text_menu_actions);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sorting by LastModified descending keeps each day's rows next to each other, which
        // loadSections needs because it compares each row only with the row before it.
        return new CursorLoader(getActivity(), DataContract.ItemsContract.HISTORY_URI,
                DataContract.ItemsContract.PROJECTION, null, null, "LastModified DESC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_fragment, container, false);
        listView = view.findViewById(R.id.historyList);
        // The empty-history text is shown in place of the list while the adapter has no rows.
        listView.setEmptyView(view.findViewById(R.id.emptyHistoryText));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DownloadItem downloadItem = (DownloadItem) view.getTag();
        if (downloadItem == null) {
            return;
        }
        // A tap on a successful download opens the same context menu as a long press; taps on
        // other rows do nothing.
        if (downloadItem.status == DownloadStatus.SUCCESS) {
            view.showContextMenu();
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        loadSections(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor the loader is about to close, so the list stops reading it.
        adapter.swapCursor(null);
    }

    public void refresh() {
    }

    /**
     * Implemented by the host activity. removeDownload receives the history row id of a deleted
     * download, and openDownload is called after the selected country has been saved.
     */
    public interface HistoryFragmentListener {
        public void removeDownload(long downloadId);
        public void openDownload();
    }

    /**
     * Binds history rows to history_item views, reading the section flags from the enclosing
     * fragment.
     */
    private class HistoryAdapter extends CursorAdapter {

        public HistoryAdapter(Context context, Cursor cursor) {
            // The third argument turns on auto-requery, so the adapter's cursor is requeried when
            // its content changes.
            super(context, cursor, true);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            DownloadItem downloadItem = DownloadDao.fromCursor(cursor);
            // The tag is how the click, menu and delete code find this row's item later.
            view.setTag(downloadItem);

            Resources res = getResources();

            TextView headerView = view.findViewById(R.id.sectionText);
            TextView separatorView = view.findViewById(R.id.sectionSeparator);

            headerView.setText(FormatUtils.formatDay(res, (long) downloadItem.lastModified));

            // If the position lies past the array, the header and separator keep whatever
            // visibility the recycled view had.
            if (cursor.getPosition() < sectionStarts.length) {
                // The header and separator are shown together, and only on the first row of a day.
                int visible = sectionStarts[cursor.getPosition()] ? View.VISIBLE : View.GONE;
                headerView.setVisibility(visible);

                visible = !sectionStarts[cursor.getPosition()] ? View.GONE : View.VISIBLE;
                separatorView.setVisibility(visible);
            }

            try {
                if(downloadItem.mapImage != null) {
                    // mapImage names a drawable resource. 0 means no such drawable, and the icon
                    // then stays as the recycled view had it.
                    int drawableResourceId = res.getIdentifier(downloadItem.mapImage, "drawable",
                            HistoryFragment.this.getActivity().getPackageName());
                    if (drawableResourceId != 0) {
                        ImageView imageView = view.findViewById(R.id.iconImage);
                        imageView.setImageDrawable(HistoryFragment.this.getResources().getDrawable(drawableResourceId));
                    }
                }
            }
            catch (ClassCastException e) {
                // Rethrows with the mapImage so the failing value shows in the crash.
                throw new ClassCastException(">>> Code: " + downloadItem.mapImage);
            }

            ((TextView) view.findViewById(R.id.titleText)).setText(downloadItem.mapName);

            String statusString;
            // Successful rows add the total size in parentheses after the short status; other
            // statuses use the full status text instead.
            if (downloadItem.status == DownloadStatus.SUCCESS) {
                statusString = downloadItem.status.getStatusString(res)
                        + " (" + FormatUtils.formatSize(res, downloadItem.bytesTotal) + ")";
            } else {
                statusString = downloadItem.status.getFullStatusString(res);
            }
            ((TextView) view.findViewById(R.id.statusText)).setText(statusString);
            ((TextView) view.findViewById(R.id.timeText)).setText(FormatUtils.formatTime(res, (long) downloadItem.lastModified));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.history_item, parent, false);
        }
    }
}
