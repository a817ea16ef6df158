/*
 * Hosts three tab fragments (maps, download, history) and routes user actions to background
 * services and broadcasts. Tab selection flows through either action bar tabs or the custom tab
 * host, but the tab host's current index is what refreshCurrentTab reads in both cases. A cursor
 * loader over the last day of download statistics fills networkSpeeds, the same array handed to
 * the download fragment as its speed table. While resumed, the activity listens for local refresh
 * broadcasts and passes them to the download fragment. On first creation it queues startup
 * housekeeping in AsyncService and, when no download service is running, resets the queue order.
 */
package org.prirerel.smartmapsoffline.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.data.DataContract.StatsContract;
import org.prirerel.smartmapsoffline.data.DownloadDao;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.util.AppLog;
import org.prirerel.smartmapsoffline.util.FormatUtils;
import org.prirerel.smartmapsoffline.util.HttpUtils;
import org.prirerel.smartmapsoffline.util.Intents;
import org.prirerel.smartmapsoffline.util.LibraryChecker;
import org.prirerel.smartmapsoffline.util.SystemUtils;
import org.prirerel.view.BannerView;
import org.prirerel.view.DxTabHost;

/**
 * Shows the maps, download and history tabs.
 */
public class DownloadActivity
        extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks, DownloadFragment.DownloadFragmentListener, HistoryFragment.HistoryFragmentListener,
        MapsFragment.MapsFragmentListener, DxTabHost.TabChangeListener {

    // banner view
    private BannerView bannerView = null;

    // tab container
    DxTabHost tabHost;

    // tab fragments
    private DownloadFragment downloadFragment;
    /**
     * Like the other fragment fields, looked up by id in onCreate after setContentView, so they
     * are null before then.
     */
    private HistoryFragment historyFragment;
    private MapsFragment mapsFragment;

    private SettingsStore settings;
    private RefreshReceiver refreshReceiver;

    // true if using ActionBar tabs
    private boolean actionBarTabs;

    // fallback speeds for connection types without data (Non,Unk,WiFi,2G,3G,4G)
    private long[] networkSpeeds = {
            -1L, -1L,
            655360L, 2048L,
            131072L, 655360L
    };

    /**
     * Setup the action bar tabs.
     */
    private void setupTabs() {
        // Called only when actionBarTabs is true; the tab order added here (maps, download,
        // history) must match indices 0, 1 and 2 used everywhere else.
        ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setDisplayUseLogoEnabled(true);

        // maps tab
        ActionBar.Tab tab = actionBar.newTab();

        tab.setText(R.string.tab_maps);
        // Each listener carries its tab index and mirrors selection into tabHost, so tabHost keeps
        // the current index even while its own tabs are hidden.
        tab.setTabListener(new TabSelectionListener<MapsFragment>(0));

        actionBar.addTab(tab);

        // download tab
        tab = actionBar.newTab();
        tab.setText(R.string.tab_download);
        tab.setTabListener(new TabSelectionListener<DownloadFragment>(1));

        actionBar.addTab(tab);

        // tab history
        tab = actionBar.newTab();
        tab.setText(R.string.tab_history);
        tab.setTabListener(new TabSelectionListener<HistoryFragment>(2));

        actionBar.addTab(tab);
    }

    /**
     * Sets the current (visible) tab based on type of tab container.
     */
    private void setCurrentTab(int index) {
        // With action bar tabs, selecting the navigation item fires
        // TabSelectionListener.onTabSelected, which in turn sets the tabHost index.
        if (actionBarTabs) {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setSelectedNavigationItem(index);
            }
        } else {
            tabHost.setCurrentTab(index);
        }
    }

    @Override
    public void removeDownload(long rowId) {
        // Command 20002 makes AsyncService delete the row and then its temp file, off the main
        // thread.
        startService(Intents.createAsyncIntent(this, 20002, rowId));
    }

    @Override
    public void resumeDownload(long rowId) {
        // Switches to the download tab right after starting the service for that row.
        startService(Intents.createDownloadIntent(this, rowId));
        setCurrentTab(1);
    }

    @Override
    public void onTabChanged(int tabIndex, int previousIndex) {
        // update ad banner
        if (bannerView != null) {
            // Only the fragment of the newly shown tab gets the banner; the other two are given
            // null so one view is never attached twice.
            switch (tabIndex) {
                case 0:
                    downloadFragment.setAdView(null);
                    historyFragment.setAdView(null);
                    mapsFragment.setAdView(bannerView);
                    break;

                case 1:
                    mapsFragment.setAdView(null);
                    historyFragment.setAdView(null);
                    downloadFragment.setAdView(bannerView);
                    break;

                case 2:
                    mapsFragment.setAdView(null);
                    downloadFragment.setAdView(null);
                    historyFragment.setAdView(bannerView);
                    break;
            }
        }

        // Reselecting the same tab skips the menu rebuild and refresh; switching to the maps tab
        // also retries its setup.
        if (tabIndex != previousIndex) {

            if (LibraryChecker.hasSupportLibrary()) {
                invalidateOptionsMenu();
            }

            if (tabIndex == 0) {
                mapsFragment.retrySetup();
            }
            refreshCurrentTab();
        }
    }

    public void updateSpeeds(Loader<Cursor> loader, Cursor data) {
        // one entry per connection type: offline (0), unknown (1), WiFi (2), 2G (3), 3G (4), 4G (5)
        long[] bytesIn = new long[6];
        long[] timeIn = new long[6];

        // sum the downloads per connection type, from the first row also when the loader hands
        // back a cursor that was read before
        data.moveToPosition(-1);
        // A type outside 1 to 5 is not summed, so it keeps its fallback speed.
        while (data.moveToNext()) {
            // A type outside 1..5 is not summed, so it keeps its fallback speed.
            int type = data.getInt(data.getColumnIndex(StatsContract.COLUMN_CONNECTION_TYPE));

            if (1 <= type && type <= 5) {
                bytesIn[type] += data.getLong(data.getColumnIndex(StatsContract.COLUMN_BYTES));
                timeIn[type] += data.getLong(data.getColumnIndex(StatsContract.COLUMN_TIME_TAKEN));
            }
        }

        // substitute measured speeds where there's data
        for (int i = 2; i <= 5; i++) {
            // Both totals must be positive; for example WiFi rows with bytes but zero total time
            // leave networkSpeeds[2] at 655360. Index 1 is summed but never substituted, so it
            // stays -1.
            if (bytesIn[i] > 0 && timeIn[i] > 0) {
                networkSpeeds[i] = HttpUtils.calculateSpeed(bytesIn[i], timeIn[i]);
            }
        }

        Resources res = getResources();

        AppLog.verboseDebug("Speeds: Non=%s, Unk=%s, WiFi=%s, 2G=%s, 3G=%s, 4G=%s",
                FormatUtils.formatSpeed(res, networkSpeeds[0]),
                FormatUtils.formatSpeed(res, networkSpeeds[1]),
                FormatUtils.formatSpeed(res, networkSpeeds[2]),
                FormatUtils.formatSpeed(res, networkSpeeds[3]),
                FormatUtils.formatSpeed(res, networkSpeeds[4]),
                FormatUtils.formatSpeed(res, networkSpeeds[5]));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch intent must carry extras; the "key" value is later passed to the maps
        // fragment as its mode.
        mode = getIntent().getExtras().getInt("key");
        // run the startup housekeeping on first creation only
        if (savedInstanceState == null) {
            // Command 10000 runs AsyncService's startup tasks: ensuring the default ringtone, then
            // deleting temp files with no matching queue row. Skipped on recreation so it runs
            // once per fresh start.
            Intent intent = Intents.createAsyncCommandIntent(this, 10000);

            startService(intent);
        }

        // Decides the tab style once; it is also checked before invalidateOptionsMenu in
        // onTabChanged.
        actionBarTabs = LibraryChecker.hasSupportLibrary();
        // Loader id 0 is the only loader; its results arrive in onLoadFinished and update the
        // speed table.
        getSupportLoaderManager().initLoader(0, null, this);

        setContentView(R.layout.main);

        settings = SettingsStore.getInstance(this);
        tabHost = findViewById(R.id.tabs);

        String[] tabLabels = getResources().getStringArray(R.array.tabs);

        if (tabLabels != null) {
            tabHost.setLabels(tabLabels);
            tabHost.setOnTabChangedListener(this);
        }

        // initialize tabs
        downloadFragment = ((DownloadFragment) getSupportFragmentManager().findFragmentById(R.id.downloadFragment));
        // Must follow the fragment lookup; updateSpeeds later writes into this same array.
        downloadFragment.setSpeedTable(networkSpeeds);

        historyFragment = ((HistoryFragment) getSupportFragmentManager().findFragmentById(R.id.historyFragment));

        mapsFragment=((MapsFragment)getSupportFragmentManager().findFragmentById(R.id.mapsFragment));
        mapsFragment.setMode(mode);

        boolean adsDisabled = settings.adsDisabled;

        // With action bar tabs the tab host's own tab strip is hidden, but the host still holds
        // the current index.
        if(actionBarTabs){
            tabHost.setShowTabs(false);
            setupTabs();
        }

        // pick the initial tab from the launching intent
        Intent intent = getIntent();
        final boolean downloadStarted = intent.getBooleanExtra(
                "DownloadStarted", false);
        final boolean downloadCompleted = intent.getBooleanExtra(
                "DownloadCompleted", false);
        final boolean downloadFailed = intent.getBooleanExtra(
                "DownloadFailed", false);

        // Priority order: a finished or failed download opens history (2), a started download or
        // running service opens the download tab (1), otherwise maps (0).
        if (downloadCompleted || downloadFailed) {
            setCurrentTab(2);
        } else if (downloadStarted || DownloadService.serviceRunning) {
            setCurrentTab(1);
        } else {
            setCurrentTab(0);
        }

        HttpUtils.initUserAgent(this);

        // When no download service is running, an active id above zero is logged together with the
        // next queue order; the queue order is reset right after either way.
        if (!DownloadService.serviceRunning) {
            long id = DownloadDao.getActiveId(getContentResolver());

            if (id > 0) {
                AppLog.warn("DB: fixed invalid active items " +
                            DownloadDao.getNextQueueOrder(getContentResolver()));
            }
        }

        if (!DownloadService.serviceRunning) {
            DownloadDao.resetQueueOrder(getContentResolver());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // 86,400,000 ms is 24 hours, so only statistics rows dated within the last day feed the
        // speed averages.
        long oneDayAgo = System.currentTimeMillis() - 86400000L;

        return new CursorLoader(
                this, StatsContract.CONTENT_URI, StatsContract.PROJECTION,
                "Date > " + oneDayAgo, null,
                null);
    }

    @Override
    protected void onDestroy() {
        // Ads are torn down and the maps helper released before the superclass destroys the
        // activity.
        if (bannerView != null) {
            bannerView.destroyAds();
        }
        mapsFragment.destroyHelper();
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader loader, Object o) {
        // The raw LoaderCallbacks types are cast back to the cursor loader this activity created.
        updateSpeeds((Loader<Cursor>) loader, (Cursor) o);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // pick the tab from the new intent
        final boolean downloadStarted = intent.getBooleanExtra(
                "DownloadStarted", false);
        final boolean downloadCompleted = intent.getBooleanExtra(
                "DownloadCompleted", false);
        final boolean downloadFailed = intent.getBooleanExtra(
                "DownloadFailed", false);

        // Same tab choice as in onCreate, applied when the activity is brought back with a new
        // intent.
        if (downloadCompleted || downloadFailed) {
            setCurrentTab(2);
        } else if (downloadStarted || DownloadService.serviceRunning) {
            setCurrentTab(1);
        } else {
            setCurrentTab(0);
        }

        // Stores the new intent so later getIntent calls see its extras instead of the launching
        // ones.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Handle item selection
        switch (itemId) {
            case android.R.id.home:
                // The home button behaves like the back button.
                onBackPressed();
                return true;

            case R.id.clearHistoryItem:
                // History is cleared only after the user confirms in a dialog.
                confirmClearHistory();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (bannerView != null) {
            bannerView.pause();
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The receiver exists only after the first onResume; it is unregistered on every pause so
        // no refresh reaches a paused activity.
        if (refreshReceiver != null) {
            localBroadcastManager.unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare with its one item, clearing the history.
        menu.clear();
        menu.add(Menu.NONE, R.id.clearHistoryItem, Menu.NONE, R.string.dialog_title_clear_history);
        return true;
    }

    @Override
    protected void onResume() {
        AppLog.verboseDebug("DownloadActivity.onResume");
        super.onResume();
        // Refreshes the visible tab each time the activity comes to the front, before the receiver
        // is re-registered.
        refreshCurrentTab();

        if (bannerView != null) {
            bannerView.resume();
        }

        // register for refresh notifications
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        if (refreshReceiver == null) {
            // One receiver instance is created lazily and reused for every resume and pause pair.
            refreshReceiver = new RefreshReceiver(this);
        }

        // Only broadcasts with this action reach the receiver, which forwards them to the download
        // fragment.
        localBroadcastManager.registerReceiver(refreshReceiver, new IntentFilter("org.prirerel.smartmapsoffline.ActionRefresh"));
    }

    @Override
    public void pauseDownload() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Sent as a local broadcast with command 101 rather than starting a service.
        localBroadcastManager.sendBroadcast(
                Intents.createDownloadCommandIntent(101));
    }

    /**
     * Refreshes the visible fragment.
     */
    public void refreshCurrentTab() {
        // For tab 1 both the download and history fragments refresh, as case 1 runs on into case
        // 2; tab 0 refreshes neither, and an unknown index returns before the maps fragment is
        // notified.
        switch (tabHost.getCurrentTab()) {
            case 0:
                break;
            case 1:
                downloadFragment.loadDownload();
                downloadFragment.refreshViews();
            case 2:
                historyFragment.refresh();
                break;
            default:
                return;
        }
        // Reached for tabs 0, 1 and 2, so the maps fragment hears of setup state on every valid
        // refresh.
        mapsFragment.onSetupStateChanged();
    }

    @Override
    public void onDownloadQueued() {
        // Shows the download tab as soon as a download is queued.
        setCurrentTab(1);
    }

    @Override
    public void openDownload() {
        onBackPressed();
    }

    /**
     * Ensure the user wants to wipe all download history.
     */
    public void confirmClearHistory() {
        SystemUtils.showDialog(this, R.string.dialog_title_clear_history, R.string.dialog_text_clear_history,
                R.string.button_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        // Command 20001 makes AsyncService delete the download history through the
                        // DAO; cancel passes no action.
                        Intent intent = Intents.createAsyncCommandIntent(DownloadActivity.this, 20001);

                        startService(intent);
                    }
                }, R.string.button_cancel, null);
    }

    /**
     * Tab listener for action bar based tabs.
     *
     * @param <T> a fragment type
     */
    class TabSelectionListener<T extends Fragment> implements ActionBar.TabListener {

        /**
         * Fixed at construction; the index given in setupTabs must match the tab's position.
         */
        int tabIndex;

        /**
         * Constructs an instance associated with the tab index provided.
         *
         * @param tabIndex a tab index
         */
        public TabSelectionListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // nothing to do
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Keeps tabHost in step with the action bar, which refreshCurrentTab relies on.
            tabHost.setCurrentTab(tabIndex);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // nothing to do
        }
    }

    class RefreshReceiver extends BroadcastReceiver {

        /**
         * The activity argument is not stored; the receiver reaches the fragment through the
         * enclosing instance.
         */
        RefreshReceiver(DownloadActivity activity) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Called on the main thread for each refresh broadcast while the activity is resumed.
            downloadFragment.updateDownload(intent);
        }
    }

    /**
     * Set in onCreate from the launch intent's "key" extra and passed only to the maps fragment.
     */
    private int mode;

}
