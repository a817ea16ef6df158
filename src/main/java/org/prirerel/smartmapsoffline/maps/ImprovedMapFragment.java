/*
 * Shows every offline map file found in the download directory in one mapsforge MapView, and draws
 * overlays on it: the location cursor, favorite markers, a tap-by-tap distance measure, a
 * direction target and recorded GPS track segments. onAttach stores the activity, preferences and
 * track recorder and builds the content observers. onCreateView wires the buttons and the drawer
 * and restores a saved track. onActivityCreated builds the map view lists and the tile cache. Each
 * onStart runs createLayers to rebuild the whole layer stack, and onStop tears it down again.
 * Every overlay goes into layerManagers.get(0), and every marker builder reuses the markerBitmap
 * field. Favorites, the last map position and the direction target are kept in the SettingsStore,
 * stored under the current map's type.
 */
package org.prirerel.smartmapsoffline.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.boehn.kmlframework.kml.Folder;
import org.boehn.kmlframework.kml.Kml;
import org.boehn.kmlframework.kml.KmlException;
import org.boehn.kmlframework.kml.Placemark;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.prirerel.actions.TrackSegmentOverlay;
import org.prirerel.actions.ControlTracking;
import org.prirerel.actions.TrackList;
import org.prirerel.c.SegmentsContract;
import org.prirerel.c.TrackRecorder;
import org.prirerel.service.logger.GPSLoggerService;
import org.prirerel.smartmapsoffline.FavoriteItem;
import org.prirerel.smartmapsoffline.FavoritesAdapter;
import org.prirerel.smartmapsoffline.FileChooserDialog;
import org.prirerel.smartmapsoffline.MarkerUtil;
import org.prirerel.smartmapsoffline.OfflineSearch;
import org.prirerel.smartmapsoffline.PermissionUtils;
import org.prirerel.smartmapsoffline.Poi;
import org.prirerel.smartmapsoffline.QuickPrefsActivity;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.SmartMapsProduct;
import org.prirerel.smartmapsoffline.data.DownloadDao;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.developer.DevPrefs;
import org.prirerel.smartmapsoffline.developer.DevPrefsActivity;
import org.prirerel.smartmapsoffline.download.DownloadActivity;
import org.prirerel.smartmapsoffline.download.DownloadService;
import org.prirerel.smartmapsoffline.drawer.DrawerAdapter;
import org.prirerel.smartmapsoffline.drawer.DrawerItem;
import org.prirerel.smartmapsoffline.location.LocationOverlay;
import org.prirerel.smartmapsoffline.location.OrientationSensor;
import org.prirerel.smartmapsoffline.map.BrightnessController;
import org.prirerel.smartmapsoffline.util.AppLog;
import org.prirerel.smartmapsoffline.util.DeviceIds;
import org.prirerel.smartmapsoffline.util.ExceptionTypes;
import org.prirerel.smartmapsoffline.util.IoUtils;
import org.prirerel.smartmapsoffline.util.NetworkUtils;
import org.prirerel.smartmapsoffline.util.SoapClient;
import org.prirerel.views.CompassView;
import org.prirerel.views.DirectionView;
import org.prirerel.views.DistanceView;
import org.prirerel.views.SmartProgressBar;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.Parameters;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.util.MapViewPositionObserver;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Grid;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

/**
 * The empty onClick fulfils the OnClickListener contract. Each button gets its own anonymous
 * listener in onCreateView. As the XmlRenderThemeMenuCallback, the fragment answers getCategories
 * for the asset render theme.
 */
public class ImprovedMapFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback,
        OnClickListener, XmlRenderThemeMenuCallback {

    public static final String LOG_TAG = ImprovedMapFragment.class.getName();
    /**
     * Incremented by taps on the icon in the about dialog.
     */
    public int easterEggCount = 0;

    private Dialog aboutDialog;
    private Dialog developerDialog;
    private Dialog gpsInfoDialog;
    /**
     * Created lazily in showFavoritesDialog, then replaced by the dialog that the builder returns
     * from show(), so that a list item click can dismiss that exact dialog.
     */
    private Dialog favoritesDialog = null;
    private MapView mapView;

    /**
     * Holds only the one mapView added by createMapViews. Index 0 is used everywhere for the map,
     * its position and its layers.
     */
    protected ArrayList<MapView> mapViews = new ArrayList<>();

    private Handler handler = new Handler();

    /**
     * Index-aligned with mapViews. Entry 0 owns the single layer list that the render layer, the
     * markers, the polylines, the grid and the location overlay are all added to and removed from.
     */
    private ArrayList<LayerManager> layerManagers = new ArrayList<>();

    /**
     * Filled by collectMapViewPositions in the same order as mapViews. The zoom buttons, the
     * location overlay and saving and restoring the last view all use entry 0.
     */
    protected ArrayList<MapViewPosition> mapViewPositions = new ArrayList<>();

    /**
     * tile cache
     */
    protected TileCache tileCache;
    /**
     * Rebuilt on every createLayers. It combines one MapFile per entry of mapList, plus the world
     * map when that preference is on.
     */
    private MultiMapDataStore mapDataStore;
    protected TileRendererLayer renderLayer;
    /**
     * Forwards changes of the map position to onZoomLevelChange. destroyMapViews removes it.
     */
    private MapViewPositionObserver positionObserver;
    protected SharedPreferences preferences;

    /**
     * maps
     */
    private ArrayList<Poi> mapList;
    /**
     * Zero while no map file is present. ActivateTracking and ActivateMyPlace then do nothing, and
     * the search button skips the map options.
     */
    private int mapCount;
    private String mapDirectoryPath;
    private MapFragmentListener mapFragmentListener;

    /**
     * Settings store
     */
    private SettingsStore dataStore;

    // map regions
    private Poi countryMap = null;
    private Poi regionMap = null;
    private Poi placeMap = null;
    private Poi focusMap = null;
    protected Poi currentMap = null;
    private Marker searchMarker;

    private Marker selectedMarker;
    /**
     * The backing list of the favorites adapter. List positions from clicks and long clicks index
     * into this list, not into favorites.
     */
    private ArrayList<FavoriteItem> filteredFavorites;
    private List<FavoriteItem> favorites;
    private FavoriteItem selectedFavorite;

    /**
     * Raw length of the favorites search text, spaces included. Favorites with shorter titles are
     * skipped by the filter.
     */
    private int searchLength = 0;
    /**
     * Set to 1 when the warning button opens the download screen. On the next createLayers the
     * button is hidden, checkMapUpdates runs again and the flag returns to 0.
     */
    private int downloadRequested = 0;

    /**
     * Zero stands for "position unknown". ActivateMyPlace refuses to center while it is zero, and
     * createLayers falls back to a city or the map centre instead.
     */
    private double currentLatitude;
    private double currentLongitude;

    /**
     * track recording
     */
    private long trackId = -1;
    private long segmentId = -1;
    /**
     * 0 means idle, and refreshTrackSegments then draws nothing. 1 is set when the tracking screen
     * returns OK or the recorder reports logging state 1. 2 is set when a track picked from the
     * track list is shown.
     */
    private int trackState = 0;
    private TextView googleLatitudeText;
    private TextView googleLongitudeText;
    private TextView googleQualityText;
    private TextView netLatitudeText;
    private TextView netLongitudeText;
    private TextView netQualityText;

    private TextView devLatitudeText;
    private TextView devLongitudeText;
    private TextView devSpeedText;
    private TextView devQualityText;
    private TextView devSatsTotalText;
    private TextView devSatsUsedText;

    private TextView gpsLatitudeText;
    private TextView gpsLongitudeText;
    private TextView gpsSpeedText;
    private TextView gpsQualityText;
    private TextView gpsSatsTotalText;
    private TextView gpsSatsUsedText;

    Button gpsExitButton;
    Button developerExitButton;
    Button devPrefsButton;

    /**
     * Shared scratch slot for every marker image. Each builder overwrites it and increments its
     * reference count before passing it to a new Marker, so earlier markers keep their own
     * bitmaps.
     */
    private Bitmap markerBitmap;
    /**
     * Cursor image for the location overlay, converted from the follow_cursor drawable in
     * createLayers. ActivateMyPlace converts it when it is still missing.
     */
    private Bitmap followCursorBitmap;
    private TrackRecorder trackRecorder;
    /**
     * Passed to trackRecorder.connect in onResume. When run, it sets trackState to 1 if the
     * recorder is logging in state 1.
     */
    private Runnable trackStateRunnable;

    /**
     * Both observers are built in initObservers. They are re-registered on the current track's
     * segment and waypoint URIs whenever the track changes or the fragment resumes, and they are
     * unregistered in onPause.
     */
    private ContentObserver trackSegmentsObserver;
    private ContentObserver waypointsObserver;
    /**
     * The overlay of the last loaded segment. The waypoints observer only refreshes while it is
     * non-null, and onDestroy drops it.
     */
    private TrackSegmentOverlay segmentTask;

    private DrawerLayout mDrawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private String[] drawerItems;
    private TypedArray drawerIcons;

    private String[] drawerItemsExtra;
    private TypedArray drawerIconsExtra;

    private ArrayList<DrawerItem> drawerEntries;
    private DrawerAdapter drawerAdapter;
    /**
     * Partial wake lock held while the keep-screen-on preference is set. createLayers takes it,
     * and createLayers, onStop and onDestroy release it.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Null when location permission is missing. createLayers builds it, and ActivateTracking or
     * ActivateMyPlace build it lazily on first use.
     */
    private LocationOverlay locationOverlay;
    /**
     * Last location passed to onLocationChanged. hasAccurateFix, the distance shown for a tapped
     * favorite and buildShareText all read it.
     */
    private Location lastLocation;

    private CompassView compassView;
    private DirectionView directionView;
    private DistanceView distanceView;
    /**
     * Registered for accelerometer and magnetic field events in onResume and unregistered in
     * onPause. The compass view reads from it.
     */
    private final OrientationSensor orientationSensor = new OrientationSensor();
    /**
     * Marker for the stored direction target, built in createLayers. It is added only after the
     * favorite markers because loadFavoriteMarkers removes every Marker layer.
     */
    private Marker savedPositionMarker;

    private ImageButton warningButton;
    private ImageButton searchButton;
    private ImageView zoomSlider;
    private ImageButton myPlaceButton;
    private ImageButton measureButton;
    private ImageButton measureClearButton;
    private ImageButton infoButton;
    private ImageButton trackingButton;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private SmartProgressBar progressBar;
    private BaseActivity baseActivity;
    private Activity mActivity;

    private Handler mHandler;

    private final byte locationRequestCode = 122;
    /**
     * Request code for the app details settings screen opened by showLocationSettingsDialog.
     */
    private final byte settingsRequestCode = 123;

    /**
     * Does the same as the public onLocationChanged below, but without the step that attaches
     * observers to a newly started track.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A null location resets the coordinates to the "unknown" value 0 and hides the share
            // button.
            if (location == null) {
                currentLatitude = 0;
                currentLongitude = 0;
                if (infoButton != null) {
                    infoButton.setVisibility(View.INVISIBLE);
                }
                return;
            }
            // lastLocation is stored before updateInfoButton runs, because hasAccurateFix reads it
            // to decide whether the share button shows.
            lastLocation = location;
            updateInfoButton();
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();
        }

        @Override
        public void onProviderDisabled(String provider) {
            updateInfoButton();
        }

        @Override
        public void onProviderEnabled(String provider) {
            updateInfoButton();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Appends one position per map view, keeping the lists index-aligned with mapViews. It must
     * run after createMapViews has added the view.
     */
    protected void collectMapViewPositions() {
        for (MapView mapView : this.mapViews) {
            this.mapViewPositions.add((MapViewPosition) mapView.getModel().mapViewPosition);
        }
    }

    /**
     * Appends each map view's layer manager, matching the order of mapViews. It must run after
     * createMapViews.
     */
    protected void collectLayerManagers() {
        for (MapView mapView : this.mapViews) {
            this.layerManagers.add(mapView.getLayerManager());
        }
    }


    /**
     * Replaces whatever sits in the ad container with the given view. A null view leaves the
     * container empty, which the drawer toggle uses while the drawer is open.
     */
    public void setAdView(View view) {
        ViewGroup viewGroup = this.getView().findViewById(R.id.adContainer);
        viewGroup.removeAllViews();
        if (view != null) {
            viewGroup.addView(view);
        }
    }

    /**
     * Removes every layer from each layer manager and calls onDestroy on it. onStop calls this,
     * and so does createLayers before it rebuilds the stack.
     */
    protected void clearLayers() {
        for (LayerManager layerManager : this.layerManagers) {
            for (Layer layer : layerManager.getLayers()) {
                layerManager.getLayers().remove(layer);
                layer.onDestroy();
            }
        }
    }

    /**
     * Turns off the built-in zoom controls because the layout has its own zoom buttons. It also
     * registers the map view as entry 0 of mapViews, which every later lookup depends on.
     */
    protected void createMapViews() {
        this.mapView.setClickable(true);
        this.mapView.getMapScaleBar().setVisible(true);
        this.mapView.setBuiltInZoomControls(false);
        this.mapViews.add(this.mapView);

        // The same map position is passed as both arguments. Only onChange is overridden, so a
        // change of position just refreshes the enabled state of the zoom buttons.
        this.positionObserver = new MapViewPositionObserver(this.mapView.getModel().mapViewPosition, this.mapView.getModel().mapViewPosition) {

            @Override
            public void onChange() {
                onZoomLevelChange(ImprovedMapFragment.this.mapView.getModel().mapViewPosition.getZoomLevel());
            }
        };
    }

    /**
     * Starts from the categories of the theme's default layer and adds each overlay's categories
     * when its is_<name> preference is true (the default). For example, an overlay with categories
     * {food} and is_food set to false is left out. Returns null when the menu has no default
     * layer.
     */
    @Override
    public Set<String> getCategories(XmlRenderThemeStyleMenu defaultMenu) {
        XmlRenderThemeStyleLayer baseLayer = defaultMenu.getLayer(defaultMenu.getDefaultValue());
        if (baseLayer == null) {
            return null;
        }
        // The default layer's own set is extended in place and returned.
        Set<String> visibleCategories = baseLayer.getCategories();
        for (XmlRenderThemeStyleLayer overlay : baseLayer.getOverlays()) {
            // Matching on the set's toString means only an overlay with exactly one category
            // matches. An overlay whose categories print as "[food, atm]" equals none of these
            // strings and is never added.
            if (overlay.getCategories().toString().equals("[sports]")) {
                if (this.preferences.getBoolean("is_sports", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[food]")) {
                if (this.preferences.getBoolean("is_food", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[public_transport]")) {
                if (this.preferences.getBoolean("is_transport", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[shopping]")) {
                if (this.preferences.getBoolean("is_shopping", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[parking]")) {
                if (this.preferences.getBoolean("is_parking", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[hotel]")) {
                if (this.preferences.getBoolean("is_hotel", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[tourism]")) {
                if (this.preferences.getBoolean("is_tourism", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[fuel]")) {
                if (this.preferences.getBoolean("is_fuel", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[atm]")) {
                if (this.preferences.getBoolean("is_atm", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[bank]")) {
                if (this.preferences.getBoolean("is_bank", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[entertainment]")) {
                if (this.preferences.getBoolean("is_entertainment", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[hospital]")) {
                if (this.preferences.getBoolean("is_hospital", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[pharmacy]")) {
                if (this.preferences.getBoolean("is_pharmacy", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[police]")) {
                if (this.preferences.getBoolean("is_police", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[toilets]")) {
                if (this.preferences.getBoolean("is_toilets", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
            if (overlay.getCategories().toString().equals("[post]")) {
                if (this.preferences.getBoolean("is_post", true)) {
                    visibleCategories.addAll(overlay.getCategories());
                }
            }
        }
        return visibleCategories;
    }

    /**
     * The class simple name, used as the id of the persistent tile cache.
     */
    protected String getPersistableId() {
        return this.getClass().getSimpleName();
    }

    /**
     * Loads the osmarender theme from the assets with this fragment as the style menu callback, so
     * getCategories decides which categories are visible. If reading the asset fails, it falls
     * back to the built-in osmarender theme, which uses no such callback.
     */
    protected XmlRenderTheme getRenderTheme() {
        try {
            return new AssetsRenderTheme(this.baseActivity, "", "renderthemes/osmarender.xml", this);
        } catch (IOException e) {
            AppLog.verboseDebug("ImprovedMapFragment.getRenderTheme", "Render theme failure " + e.toString());
            return InternalRenderTheme.OSMARENDER;
        }
    }

    /**
     * Screen ratio passed to createTileCache. 1.0 sizes the cache for one full screen.
     */
    protected float getScreenRatio() {
        return 1.0f;
    }

    /**
     * The order matters. createMapViews must fill mapViews before the collect methods read it, and
     * createTileCaches reads the tile size of mapViews.get(0). The progress bar runs across the
     * whole setup.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.startProgress();

        this.dataStore = SettingsStore.getInstance(this.mActivity);

        createMapViews();
        collectMapViewPositions();
        collectLayerManagers();

        createTileCaches();
        createGpsInfoDialog();

        // Every activity creation counts as one run and is saved at once. From the fourth run on,
        // while online, the rating prompt shows unless the user already rated, declined, or said
        // they do not like the app.
        this.dataStore.runCount++;
        this.dataStore.persistValue("countRunApp", Integer.toString(this.dataStore.runCount));
        if(this.dataStore.runCount>3&&!this.dataStore.rememberRateUs&&!this.dataStore.notLikeThisApp){
            if(NetworkUtils.hasNetworkConnection(mActivity)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setIcon(getResources().getIdentifier("smartmaps", "drawable", this.mActivity.getPackageName()));
                builder.setTitle(getResources().getString(R.string.app_name));
                builder.setMessage(getResources().getString(R.string.app_like));
                // "Yes" leads to a second dialog. Rate opens the store listing through the market
                // URI and falls back to the web URL when no app handles it. Rate and "no thanks"
                // both set rememberRateUs, which ends the prompts. "Remind me later" changes
                // nothing, so the prompt returns on the next run.
                builder.setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setIcon(getResources().getIdentifier("smartmaps", "drawable", mActivity.getPackageName()));
                        builder.setTitle(getResources().getString(R.string.app_thankyou));
                        builder.setMessage(getResources().getString(R.string.app_likemessage));
                        builder.setPositiveButton(getResources().getString(R.string.dialog_rate), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=org.prirerel.smartmapsoffline"));
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.prirerel.smartmapsoffline"));
                                    startActivity(intent);
                                }
                                dataStore.rememberRateUs = true;
                                dataStore.saveRememberRateUs();
                            }
                        });
                        builder.setNeutralButton(getResources().getString(R.string.app_remindmelater), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.app_nothanks), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dataStore.rememberRateUs = true;
                                dataStore.saveRememberRateUs();
                            }
                        });
                        builder.show();
                    }
                });

                // "No" stores notLikeThisApp, which ends the prompts, and opens an email chooser
                // with the app name as subject.
                builder.setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataStore.notLikeThisApp = true;
                        dataStore.saveNotLikeThisApp();
                        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@cartoapp.example", null));
                        email.putExtra(Intent.EXTRA_SUBJECT, "Smart Maps Offline");
                        startActivity(Intent.createChooser(email, "Complete action using"));
                    }
                });
                builder.show();
            }
        }

        // Both buttons act on the first map position. changeZoomControls then greys them out at
        // the zoom limits.
        this.zoomInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ImprovedMapFragment.this.mapViewPositions.get(0).zoomIn();
            }
        });
        this.zoomOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ImprovedMapFragment.this.mapViewPositions.get(0).zoomOut();
            }
        });
        this.stopProgress();
    }

    /**
     * Request 1 comes from the tracking control screen, request 2 from the track list.
     * Fragment-started requests with other codes, such as 0 for the location settings screen or
     * settingsRequestCode, reach the default branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1:
                // OK starts a fresh recording. Drawn track lines are removed and trackId goes back
                // to -1, so onLocationChanged picks up the recorder's new id on the next fix.
                if (resultCode == Activity.RESULT_OK) {
                    trackState = 1;
                    removeTrackPolylines();
                    trackId = -1;

                }
                // -100 stops recording but keeps the track id. -101 also clears the id, saves -1
                // so restoreTrack will not reload it, and removes the drawn lines.
                if (resultCode == -100) {
                    trackState = 0;
                }
                if (resultCode == -101) {
                    trackState = 0;
                    trackId = -1;

                    saveTrackId(trackId);
                    removeTrackPolylines();

                }
                break;
            case 2:
                // A track from the list is shown only while no recording is active. The id is the
                // last path segment of the returned URI, for example 42 from ".../tracks/42". An
                // unparsable segment leaves -1 and nothing loads.
                if (resultCode == Activity.RESULT_OK) {
                    if (trackState != 1) {
                        trackState = 2;
                        Uri uri = intent.getData();
                        // This local variable shadows the field. loadTrack stores the field only
                        // after it confirms that the track exists.
                        long trackId = -1;
                        try {
                            trackId = Long.parseLong(uri.getLastPathSegment());
                        } catch (Exception ignored) {
                        }

                        if (trackId > 0) {
                            loadTrack(trackId);
                        }
                    } else {
                        Toast.makeText(mActivity, "Can not be displayed while the active track is running...", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                Log.e(LOG_TAG, "Returned form unknown activity: " + requestCode);
        }
    }

    /**
     * The host activity must be a BaseActivity that implements MapFragmentListener, otherwise a
     * ClassCastException is thrown. The recorder and the content observers are created here, so
     * they already exist when onResume connects and registers them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.mActivity = activity;
        this.baseActivity = (BaseActivity) activity;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            mapFragmentListener = (MapFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MapFragmentListener");
        }

        if (this.dataStore == null) {
            this.dataStore = SettingsStore.getInstance(this.mActivity);
        }

        this.trackRecorder = new TrackRecorder();

        initObservers();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Lets the drawer toggle handle the home button before the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return this.drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the layout, finds the controls and wires their listeners. It also starts the update
     * check, builds the drawer entries, restores a saved track and shows a track passed in the
     * launch intent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.verboseDebug("ImprovedMapFragment.onCreateView");

        View rootView = inflater.inflate(R.layout.improved_map_main, container,
                false);

        this.progressBar = rootView.findViewById(R.id.smartProgressBar);

        this.mDrawerLayout = rootView.findViewById(R.id.mainDrawer);

        this.mapView = rootView.findViewById(R.id.mapView);
        // This is a static mapsforge setting, so it applies to every map in the process, not just
        // this view.
        Parameters.PARENT_TILES_RENDERING = Parameters.ParentTilesRendering.SPEED;
        this.warningButton = rootView.findViewById(R.id.imageWarning);
        this.searchButton = rootView.findViewById(R.id.imageSearch);
        this.zoomSlider = rootView.findViewById(R.id.zoomSlider);
        this.zoomInButton = rootView.findViewById(R.id.zoomin);
        this.zoomOutButton = rootView.findViewById(R.id.zoomout);
        this.myPlaceButton = rootView.findViewById(R.id.imageMyPlace);
        this.measureButton = rootView.findViewById(R.id.imageMeasure);
        this.measureClearButton = rootView.findViewById(R.id.imageButtonMeasureClear);
        this.infoButton = rootView.findViewById(R.id.imageButtonInfo);
        this.trackingButton = rootView.findViewById(R.id.imageTracking);

        this.drawerList = rootView.findViewById(R.id.list_slidermenu);

        this.compassView = rootView.findViewById(R.id.compassView);
        this.compassView.setSources(this.mActivity, this.orientationSensor);
        this.directionView = rootView.findViewById(R.id.directionView);
        // When the direction status changes, the destination pin is removed and both direction
        // widgets are refreshed for the new state.
        this.directionView.setDirectionViewListener(new DirectionView.DirectionStatusListener() {
            @Override
            public void onStatusChanged(boolean state) {
                if (destinationMarker != null) {
                    layerManagers.get(0).getLayers().remove(destinationMarker);
                    destinationMarker = null;
                }
                refreshDirectionViews(state);
            }
        });
        this.distanceView = rootView.findViewById(R.id.distanceView);
        // Tapping the distance widget recenters the map on the direction target stored in the
        // SettingsStore.
        this.distanceView.setDistanceViewListener(new DistanceView.DistanceClickListener() {
            @Override
            public void onDistanceClick() {
                mapViewPositions.get(0).setCenter(new LatLong(dataStore.directionLatitude, dataStore.directionLongitude));
            }
        });

        // Stops following the location and hands the current map and the map positions to the
        // host. The map options open only when maps exist. Any exception is swallowed.
        this.searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (locationOverlay != null) {
                        ImprovedMapFragment.this.locationOverlay.setFollowLocation(false);
                    }
                    if (mapFragmentListener != null) {
                        ImprovedMapFragment.this.mapFragmentListener.setSelectedMap(currentMap);
                        ImprovedMapFragment.this.mapFragmentListener.setMapPositions(mapViewPositions);

                        if (mapCount != 0) {
                            ImprovedMapFragment.this.mapFragmentListener.showMapOptions();
                            ImprovedMapFragment.this.mapFragmentListener.updateMapMenu();
                            ImprovedMapFragment.this.mapFragmentListener.refreshFavorites();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });

        this.zoomSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImprovedMapFragment.this.openDrawer();
            }
        });

        // Opens the download screen with key 2. downloadRequested makes the next createLayers hide
        // this button and check for updates again.
        this.warningButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadRequested = 1;
                Intent intentLoad = new Intent(ImprovedMapFragment.this.mActivity, DownloadActivity.class);
                Bundle b = new Bundle();
                b.putInt("key", 2);
                intentLoad.putExtras(b);
                startActivity(intentLoad);
            }
        });

        this.myPlaceButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    ActivateMyPlace(v);
                } catch (ExceptionTypes.MissingClassException e) {
                    e.printStackTrace();
                }
            }
        });

        this.trackingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ActivateTracking(v);
                } catch (ExceptionTypes.MissingClassException e) {
                    e.printStackTrace();
                }
            }
        });

        this.measureButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivateMeasure(v);

            }
        });

        // This button is only visible while measuring, so the ActivateMeasure call ends the
        // measurement and clears it. The visibility changes that follow repeat what clearMeasure
        // already did.
        this.measureClearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivateMeasure(v);
                if (ImprovedMapFragment.this.measureClearButton != null) {
                    ImprovedMapFragment.this.measureClearButton.setVisibility(View.GONE);
                }
                if (ImprovedMapFragment.this.measureButton != null) {
                    ImprovedMapFragment.this.measureButton.setVisibility(View.VISIBLE);
                }

            }
        });

        // Shares the current position. The button is visible only while hasAccurateFix holds,
        // which guarantees the lastLocation that buildShareText reads.
        this.infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ImprovedMapFragment.this.sharePosition(v);
            }
        });

        // Runs the update check on a worker thread. While offline it does nothing.
        this.checkMapUpdates();

        this.drawerItems = getResources().getStringArray(R.array.nav_drawer_items);
        this.drawerItemsExtra = getResources().getStringArray(R.array.nav_drawer_items_extra);

        this.drawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        this.drawerIconsExtra = getResources().obtainTypedArray(R.array.nav_drawer_icons_extra);

        // The first seven entries sit at positions 0 to 6. The entry at position 7 exists only
        // while ads are enabled. The developer entry is appended last for listed devices.
        // DrawerItemClickListener depends on these positions.
        this.drawerEntries = new ArrayList<DrawerItem>();
        this.drawerEntries.add(new DrawerItem(this.drawerItems[0], this.drawerIcons.getResourceId(0, -1)));
        this.drawerEntries.add(new DrawerItem(this.drawerItems[1], this.drawerIcons.getResourceId(1, -1)));
        this.drawerEntries.add(new DrawerItem(this.drawerItems[2], this.drawerIcons.getResourceId(2, -1)));
        this.drawerEntries.add(new DrawerItem(this.drawerItems[3], this.drawerIcons.getResourceId(3, -1)));
        this.drawerEntries.add(new DrawerItem(this.drawerItems[4], this.drawerIcons.getResourceId(4, -1)));
        this.drawerEntries.add(new DrawerItem(this.drawerItems[5], this.drawerIcons.getResourceId(5, -1)));
        this.drawerEntries.add(new DrawerItem(this.drawerItems[6], this.drawerIcons.getResourceId(6, -1)));
        if (!this.dataStore.adsDisabled) {
            this.drawerEntries.add(new DrawerItem(this.drawerItems[7], this.drawerIcons.getResourceId(7, -1)));
        }

        final String deviceId = this.dataStore.deviceId;
        if (DeviceIds.isListedDevice(this.mActivity, deviceId)) {
            this.drawerEntries.add(new DrawerItem(this.drawerItemsExtra[0], this.drawerIconsExtra.getResourceId(0, -1)));
        }


        // The resource ids are already copied into the entries, so both typed arrays can be
        // recycled here.
        this.drawerIcons.recycle();
        this.drawerIconsExtra.recycle();
        this.drawerList.setOnItemClickListener(new DrawerItemClickListener());
        this.drawerAdapter = new DrawerAdapter(this.mActivity, this.drawerEntries);
        this.drawerList.setAdapter(this.drawerAdapter);

        // Removes the banner while the drawer is open and restores it once the drawer has closed.
        this.drawerToggle = new ActionBarDrawerToggle(this.mActivity, this.mDrawerLayout, R.drawable.ic_drawer,
                R.string.app_name, R.string.app_name) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                if (baseActivity.bannerView != null) {
                    baseActivity.mapFragment.setAdView(baseActivity.bannerView);
                }
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                if (baseActivity.bannerView != null) {
                    baseActivity.mapFragment.setAdView(null);
                }
            }
        };

        this.mDrawerLayout.setDrawerListener(this.drawerToggle);
        this.drawerToggle.syncState();
        setHasOptionsMenu(true);

        this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        mHandler = new Handler();

        // Reloads the saved track when it is still the newest track.
        initTrackState();

        // A launch intent whose data URI ends in a track id shows that track.
        if (mActivity.getIntent() != null) {
            this.handleIntentData(mActivity.getIntent());
        }

        return rootView;
    }

    /**
     * The map teardown order is: purge the tile cache, destroy the positions, destroy the views
     * (which also removes the position observer). Then the location overlay is scheduled to
     * disconnect, the logger service is stopped when the recorder reports logging state 3, and the
     * wake lock is released.
     */
    @Override
    public void onDestroy() {
        purgeTileCache();
        destroyPositions();
        destroyMapViews();

        if (this.locationOverlay != null) {
            this.locationOverlay.scheduleDisconnect();
        }

        this.segmentTask = null;

        if (this.trackRecorder != null && trackRecorder.getLoggingState() == 3) {
            Intent gpsTracker = new Intent(mActivity, GPSLoggerService.class);
            this.mActivity.stopService(gpsTracker);
        }

        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        super.onDetach();

    }

    /**
     * Updates the share button and the coordinates. While recording (trackState 1) with no known
     * track, it asks the recorder for its id. Once the id is positive, it points both observers at
     * that track and redraws. For example, id 7 gives the URIs ".../7/segments" and
     * ".../7/segments/<segmentId>/waypoints".
     */
    public void onLocationChanged(Location location) {
        if (location == null) {

            // A null location marks the position as unknown, which ActivateMyPlace checks for, and
            // hides the share button.
            this.currentLatitude = 0;
            this.currentLongitude = 0;
            if (this.infoButton != null) {
                this.infoButton.setVisibility(View.INVISIBLE);
            }

        } else {
            this.lastLocation = location;

            updateInfoButton();
            this.currentLatitude = location.getLatitude();
            this.currentLongitude = location.getLongitude();
            if (this.trackState == 1 && this.trackId < 0) {
                final Long trkId = this.trackRecorder.getTrackId();
                if (trkId != null && trkId.longValue() > 0) {
                    this.trackId = trkId.longValue();
                } else {
                    return;
                }

                if (this.trackId < 0) {
                    return;
                }

                final ContentResolver contentResolver = this.mActivity.getContentResolver();
                final Uri segmentsUri = Uri.withAppendedPath(SegmentsContract.Tracks.CONTENT_URI, this.trackId + "/segments");
                final Uri waypointsUri = Uri.withAppendedPath(SegmentsContract.Tracks.CONTENT_URI, this.trackId + "/segments/" + this.segmentId + "/waypoints");

                // Unregistering first keeps each observer registered only once when this runs on
                // every fix.
                contentResolver.unregisterContentObserver(this.trackSegmentsObserver);
                contentResolver.unregisterContentObserver(this.waypointsObserver);

                contentResolver.registerContentObserver(segmentsUri, false, this.trackSegmentsObserver);
                contentResolver.registerContentObserver(waypointsUri, true, this.waypointsObserver);

                refreshTrackSegments();
            }
        }
    }

    /**
     * Stops the orientation sensor and saves the map state. Everything after the sensor step sits
     * in one try block, so a failure skips the remaining steps silently.
     */
    @Override
    public void onPause() {

        ((SensorManager) this.mActivity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this.orientationSensor);

        // save the last map state
        try {

            // Clearing the measurement also removes the destination pin, because destinationMarker
            // is shared with the direction target.
            clearMeasure();

            // Saves the current map's type and the centre and zoom of the first map position.
            // createLayers reads them back to select the map and restore the view.
            if (this.dataStore != null && this.currentMap != null) {
                this.dataStore.selectedCountry = this.currentMap.type;
                this.dataStore.saveSelectedCountry();

                if (this.mapViewPositions != null && this.mapViewPositions.get(0) != null && this.currentMap != null) {
                    this.dataStore.lastLatitude = this.mapViewPositions.get(0).getMapPosition().latLong.latitude;
                    this.dataStore.saveLastLatitude();
                    this.dataStore.lastLongitude = this.mapViewPositions.get(0).getMapPosition().latLong.longitude;
                    this.dataStore.saveLastLongitude();
                    this.dataStore.lastMapZoom = this.mapViewPositions.get(0).getMapPosition().zoomLevel;
                    this.dataStore.saveLastMapZoom();
                }
            }

            if (this.locationOverlay != null) {
                this.locationOverlay.stopUpdates();
            }

            // The track id is kept only while the recorder reports logging state 1 or 2. Otherwise
            // -1 is saved, so restoreTrack has nothing to reload.
            int currentState = this.trackRecorder.getLoggingState();
            if (currentState == 1 || currentState == 2) {
                saveTrackId(trackId);
            } else {
                saveTrackId(-1);
            }

            ContentResolver contentResolver = this.mActivity.getContentResolver();

            contentResolver.unregisterContentObserver(this.trackSegmentsObserver);
            contentResolver.unregisterContentObserver(this.waypointsObserver);

            // onResume connects the recorder again.
            if (this.trackRecorder != null) {
                this.trackRecorder.disconnect(this.mActivity);
            }
        } catch (Exception ignored) {

        }

        super.onPause();
    }

    public void onProviderDisabled(String provider) {
        updateInfoButton();
    }

    public void onProviderEnabled(String provider) {
        updateInfoButton();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array means the request was interrupted, so nothing is decided.
        if (grantResults.length == 0) {
            return;
        }

        // When location is still not granted, a dialog offers the app's settings screen.
        if (!PermissionUtils.parsePermissionResults(permissions, grantResults).getLocationGranted()) {
            showLocationSettingsDialog();
        }
    }

    @Override
    public void onResume() {
        AppLog.verboseDebug("ImprovedMapFragment.onResume");
        super.onResume();

        // The compass turns with the device; its tap dims this window.
        BrightnessController.setActivity(this.mActivity);
        SensorManager sensorManager = (SensorManager) this.mActivity.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors feed the one orientation listener at UI rate. The compass needs both
        // readings to compute a heading.
        sensorManager.registerListener(this.orientationSensor, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this.orientationSensor, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);

        // Without location permission, the recorder stays disconnected and no track observers are
        // registered.
        if (PermissionUtils.hasLocationPermission(this.baseActivity)) {
            if (this.trackRecorder != null) {
                this.trackRecorder.connect(this.mActivity, this.trackStateRunnable);
            }
            // A known track gets its observers re-registered, because onPause unregistered them,
            // and is drawn again.
            if (this.trackId >= 0) {

                // trackState is set from the recorder's state at this moment. The runnable passed
                // to connect updates it later as well.
                if (this.trackRecorder.getLoggingState() == 1) {
                    this.trackState = 1;
                }

                ContentResolver contentResolver = this.mActivity.getContentResolver();

                Uri segmentsUri = Uri.withAppendedPath(SegmentsContract.Tracks.CONTENT_URI, this.trackId + "/segments");
                Uri waypointsUri = Uri.withAppendedPath(SegmentsContract.Tracks.CONTENT_URI, this.trackId + "/segments/" + this.segmentId + "/waypoints");

                contentResolver.unregisterContentObserver(this.trackSegmentsObserver);
                contentResolver.unregisterContentObserver(this.waypointsObserver);

                contentResolver.registerContentObserver(segmentsUri, false, this.trackSegmentsObserver);
                contentResolver.registerContentObserver(waypointsUri, true, this.waypointsObserver);

                refreshTrackSegments();
            }
        }

        if (this.locationOverlay != null) {
            // Restarts the location updates that onPause and onStop stopped.
            this.locationOverlay.startTracking(false);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        AppLog.verboseDebug("ImprovedMapFragment.onStart");
        super.onStart();

        // Builds the layers on every start, matching the clearLayers call in onStop.
        createLayers();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Layers are destroyed here and rebuilt by createLayers in onStart.
        clearLayers();

        if (this.locationOverlay != null) {
            this.locationOverlay.stopUpdates();
        }

        // createLayers takes it again on the next start.
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * The position observer may report from a non-UI thread. The button update then runs through
     * the map view's message queue.
     */
    public void onZoomLevelChange(final int zoomLevel) {
        if (AndroidUtil.currentThreadIsUiThread()) {
            changeZoomControls(zoomLevel);
        } else {
            this.mapView.post(new Runnable() {
                @Override
                public void run() {
                    changeZoomControls(zoomLevel);
                }
            });
        }
    }

    /**
     * Sends the text through the system share chooser as plain text. A missing receiver, or any
     * other failure, is swallowed silently.
     */
    public void shareText(String subject, String text) {

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);

            Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.UniversChooser));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(chooser);
            } catch (ActivityNotFoundException ignored) {
            }
        } catch (Exception ignored) {
        }
    }

    protected File getMapFile(String mapName) {
        return new File(getMapDirectory(), mapName);
    }

    protected void createTileCaches() {
        // The cache is persistent and keyed by getPersistableId, so rendered tiles survive on disk
        // between runs. It is sized from the first map view's tile size, the screen ratio and the
        // overdraw factor.
        this.tileCache = AndroidUtil.createTileCache(this.mActivity, getPersistableId(),
                this.mapViews.get(0).getModel().displayModel.getTileSize(), getScreenRatio(),
                this.mapViews.get(0).getModel().frameBufferModel.getOverdrawFactor(), true);
    }

    protected void purgeTileCache() {
        this.tileCache.purge();
    }

    protected void destroyPositions() {
        for (MapViewPosition mapViewPosition : this.mapViewPositions) {
            mapViewPosition.destroy();
        }
    }

    /**
     * Also removes the position observer, so a later map position change no longer reaches
     * onZoomLevelChange.
     */
    protected void destroyMapViews() {
        for (MapView mapView : this.mapViews) {
            mapView.destroy();
        }
        this.positionObserver.removeObserver();
    }

    /**
     * Refreshes the GPS info texts. The developer texts are refreshed only on listed devices, the
     * only ones that show that dialog.
     */
    public void refreshOverlays() {
        updateGpsInfo();

        final String deviceId = this.dataStore.deviceId;
        if (DeviceIds.isListedDevice(this.mActivity, deviceId)) {
            updateDeveloperInfo();
        }
    }

    public void setFollowEnabled(boolean enabled) {

    }

    public void refreshInfoButtonState() {
        updateInfoButton();
    }

    /**
     * Map files live in dataStore.downloadPath; getMapFile resolves a name such as "x.map" inside
     * it.
     */
    public final File getMapDirectory() {

        // downloadPath is read on every call, so a changed download location takes effect on the
        // next lookup.
        if (this.dataStore == null) {
            this.dataStore = SettingsStore.getInstance(this.mActivity);
        }

        this.mapDirectoryPath = String.valueOf(this.dataStore.downloadPath);
        return new File(this.mapDirectoryPath);

    }

    public void openDrawer() {
        this.mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Safe to call before onCreateView, when the bar is still null. A bar that is already running
     * is left alone.
     */
    public void startProgress() {
        if (this.progressBar != null && !this.progressBar.isRunning()) {
            this.progressBar.start();
        }
    }

    public void stopProgress() {
        if (this.progressBar != null) {
            this.progressBar.stop();
        }
    }

    /**
     * Maps drawer rows to actions by position, following the order in which onCreateView appended
     * the entries. The developer row is found by its title instead.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            DrawerItem item = (DrawerItem) parent.getItemAtPosition(position);
            String title;
            boolean isDeveloperItem = false;
            if (item != null) {
                title = item.getTitle();
                // Checked before the position switch. The developer row is appended after the
                // optional purchase row, so with ads disabled it sits at position 7, where the
                // switch would start a purchase.
                if (title.equals(drawerItemsExtra[0])) {
                    isDeveloperItem = true;
                }
            }

            if (isDeveloperItem) {
                showDeveloperDialog();
            } else {

                switch (position) {

                    // Started through the activity, so the result goes to the activity rather than
                    // to this fragment's onActivityResult.
                    case 0:
                        // download maps
                        Intent intentLoad = new Intent(mActivity, DownloadActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("key", 1);
                        intentLoad.putExtras(b);
                        mActivity.startActivityForResult(intentLoad, 0);
                        break;
                    case 1:
                        ImprovedMapFragment.this.showFavoritesDialog();
                        break;
                    case 2:
                        showCoordinateSearch();
                        break;
                    case 3:

                        showGpsInfoDialog();
                        break;
                    case 4:
                        try {
                            openQuickPrefs();
                        } catch (Exception ignored) {
                        }

                        break;
                    case 5:
                        try {
                            showAboutDialog();
                        } catch (Exception ignored) {
                        }
                        break;
                    case 6:
                        openTrackList();
                        break;
                    case 7:
                        // purchase
                        baseActivity.startPurchase();
                        break;
                    // Positions beyond the listed cases return at once and leave the drawer open.
                    default:
                        return;
                }
            }

            ImprovedMapFragment.this.mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Expects focusMap and currentMap to be non-null, and regionMap whenever placeMap is given,
     * since their fields are read without checks. The most specific place wins: a place centres at
     * zoom 18 with a "region ,place" label, a region at zoom 17, a country at zoom 12.
     */
    void setSelectedMaps(Poi focusMap, Poi countryMap, Poi regionMap, Poi placeMap) {

        this.focusMap = focusMap;
        this.countryMap = countryMap;
        this.regionMap = regionMap;
        this.placeMap = placeMap;

        // currentMap changes only when the focus map has a different type, so a repeated selection
        // keeps the current map.
        if (focusMap.type != null && this.currentMap.type != null
                && !focusMap.type.equals(this.currentMap.type)) {

            this.currentMap = focusMap;
        }


        if (placeMap != null) {
            // set new map position
            final MapPosition mapPosition = new MapPosition(new LatLong(placeMap.latitude, placeMap.longitude),
                    (byte) 18);

            mapView.getModel().mapViewPosition.setMapPosition(mapPosition);

            final TextView markerView = new TextView(this.mActivity);
            MarkerUtil.setBackground(markerView, getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
            markerView.setGravity(Gravity.CENTER);
            markerView.setMaxEms(20);
            markerView.setTextSize(15);
            markerView.setTextColor(Color.BLACK);
            markerView.setText(regionMap.title + " ," + placeMap.title);
            this.markerBitmap = MarkerUtil.viewToBitmap(this.mActivity, markerView);

            if (this.markerBitmap == null) {
                return;
            }
            this.markerBitmap.incrementRefCount();
            // The vertical offset of minus half the bitmap height lifts the bitmap so its bottom
            // edge sits on the point. For example, an 80 px tall balloon is drawn 40 px above
            // centre.
            Marker placeMarker = new Marker(mapPosition.latLong, this.markerBitmap, 0, -this.markerBitmap.getHeight() / 2) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY,
                                           org.mapsforge.core.model.Point tapXY) {

                    // A long press inside the balloon is consumed, so it does not open the
                    // long-press menu of the map below.
                    if (contains(layerXY, tapXY)) {
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point layerXY,
                                     org.mapsforge.core.model.Point tapXY) {

                    // A tap inside the balloon removes it. Returning false lets the tap continue
                    // to lower layers, such as the measurement handler.
                    if (contains(layerXY, tapXY)) {
                        layerManagers.get(0).getLayers().remove(this);
                    }

                    return false;
                }
            };
            layerManagers.get(0).getLayers().add(placeMarker);
        } else if (regionMap != null) {
            // set new map position
            final MapPosition mapPosition = new MapPosition(
                    new LatLong(regionMap.latitude, regionMap.longitude),
                    (byte) 17);

            mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
        } else if (countryMap != null) {
            // set new map position
            final MapPosition mapPosition = new MapPosition(
                    new LatLong(countryMap.latitude, countryMap.longitude),
                    (byte) 12);

            mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
        }

    }

    /**
     * Centres at zoom 19 and places a balloon with the title. Tapping the balloon opens an
     * add-to-favorites dialog prefilled with the title and a color picker. Both the add and the
     * cancel button remove the balloon.
     */
    void showSearchMarker(final String title, double latitude, double longitude) {

        // set new map position
        final MapPosition mapPosition = new MapPosition(new LatLong(latitude,
                longitude), (byte) 19);

        mapView.getModel().mapViewPosition.setMapPosition(mapPosition);

        final TextView markerView = new TextView(this.mActivity);
        MarkerUtil.setBackground(markerView, getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
        markerView.setGravity(Gravity.CENTER);
        markerView.setMaxEms(20);
        markerView.setTextSize(15);
        markerView.setTextColor(Color.BLACK);
        markerView.setText(title);
        this.markerBitmap = MarkerUtil.viewToBitmap(this.mActivity, markerView);

        if (this.markerBitmap == null) {
            return;
        }

        this.markerBitmap.incrementRefCount();

        searchMarker = new Marker(mapPosition.latLong, this.markerBitmap, 0, -this.markerBitmap.getHeight() / 2) {
            @Override
            public boolean onLongPress(
                    LatLong tapLatLong,
                    org.mapsforge.core.model.Point layerXY,
                    org.mapsforge.core.model.Point tapXY) {

                if (contains(layerXY, tapXY)) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean onTap(LatLong geoPoint, Point layerXY, Point tapXY) {

                if (contains(layerXY, tapXY)) {
                    Builder messageBuilder = new Builder(
                            mActivity);
                    final LatLong latLong = mapPosition.latLong;

                    final EditText commentText = new EditText(mActivity);

                    final LinearLayout linearLayout = new LinearLayout(mActivity);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                    final ImageView imgColor = createColorPickerIcon();
                    EditText text = new EditText(mActivity);

                    text.setText(getResources().getString(R.string.fv_color) + "  ");
                    text.setFocusable(false);
                    linearLayout.addView(text);
                    linearLayout.addView(imgColor);

                    // set text
                    commentText.setHint(getResources().getString(R.string.mp_addcomment));

                    commentText.setText(title);

                    final LinearLayout layoutVertical = new LinearLayout(mActivity);
                    layoutVertical.setOrientation(LinearLayout.VERTICAL);
                    layoutVertical.addView(linearLayout);
                    layoutVertical.addView(commentText);
                    messageBuilder.setView(layoutVertical);
                    messageBuilder
                            .setIcon(mActivity.getResources().getIdentifier("smartmaps",
                                    "drawable", mActivity.getPackageName()));
                    messageBuilder.setTitle(getResources().getString(R.string.mp_favorites));
                    messageBuilder.setMessage(getResources().getString(R.string.mp_addfavoritestext));
                    messageBuilder.setPositiveButton(getResources().getString(R.string.mp_addfavorites),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    final FavoriteItem entry = new FavoriteItem();
                                    // Favorites are stored per map, under the current map's type.
                                    entry.setCode(currentMap.type);

                                    if (commentText.getText().toString().trim().length() > 0) {
                                        entry.setTitle(commentText.getText().toString().trim());
                                    } else {
                                        // An empty title becomes the coordinates with three
                                        // decimals, and comma decimal separators are turned into
                                        // dots. For example, 48.2085 is formatted as "48.209",
                                        // also in locales that would print "48,209".
                                        DecimalFormat formatter = new DecimalFormat("#.000");
                                        entry.setTitle(formatter.format(latLong.latitude).replace(",", ".")
                                                + ", " + formatter.format(latLong.longitude).replace(",", "."));
                                    }
                                    entry.setLatitude(latLong.latitude);
                                    entry.setLongitude(latLong.longitude);

                                    Date date = new Date();
                                    // The creation time stamp uses the device's default locale and
                                    // time zone.
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String created = dateFormat.format(date);

                                    entry.setCreated(created);
                                    // The tag holds the 1 to 8 color index set by
                                    // createColorPickerIcon. It starts at 1 (blue) when no color
                                    // is picked.
                                    entry.setColor((int) imgColor.getTag());

                                    dataStore.addFavorite(entry, currentMap.type);
                                    Marker favoriteMarker = createFavoriteMarker(entry.getTitle(), latLong, (int) imgColor.getTag());
                                    if (favoriteMarker != null) {
                                        layerManagers.get(0).getLayers().add(favoriteMarker);
                                    }
                                    // Once the favorite marker is in place, the temporary search
                                    // balloon is removed.
                                    layerManagers.get(0).getLayers().remove(searchMarker);

                                }
                            });

                    messageBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    layerManagers.get(0).getLayers().remove(searchMarker);
                                }
                            });

                    messageBuilder.show();
                }

                return false;
            }

        };

        layerManagers.get(0).getLayers().add(searchMarker);
    }

    public void updateMapMenu() {

    }

    /**
     * Built once and reused. The exit button dismisses it and turns off the GPS status tracking
     * that showDeveloperDialog turned on.
     */
    protected void createDeveloperDialog() {

        developerDialog = new Dialog(this.mActivity,
                android.R.style.Theme_Translucent);
        developerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        developerDialog.setCancelable(true);
        developerDialog.setContentView(R.layout.developer);

        devLatitudeText = developerDialog.findViewById(R.id.latitudeText);
        devLongitudeText = developerDialog.findViewById(R.id.longitudeText);
        devSpeedText = developerDialog.findViewById(R.id.speedText);
        devQualityText = developerDialog.findViewById(R.id.qualityText);
        devSatsTotalText = developerDialog.findViewById(R.id.satsTotalText);
        devSatsUsedText = developerDialog.findViewById(R.id.satsUsedText);
        developerExitButton = developerDialog.findViewById(R.id.btnExit);
        developerExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                developerDialog.dismiss();
                if (locationOverlay != null) {
                    locationOverlay.setGpsStatusTracking(false);
                }
            }
        });

        devPrefsButton = developerDialog.findViewById(R.id.btnDevPref);
        devPrefsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                developerDialog.dismiss();
                // Opens the developer preferences after closing the dialog.
                Intent intent = new Intent(baseActivity,
                        DevPrefsActivity.class);
                startActivity(intent);

            }
        });
        googleLatitudeText = developerDialog.findViewById(R.id.latitudeGoogleApi);
        googleLongitudeText = developerDialog.findViewById(R.id.longitudeGoogleApi);
        googleQualityText = developerDialog.findViewById(R.id.qualityGoogleApi);
        netLatitudeText = developerDialog.findViewById(R.id.latitudeNet);
        netLongitudeText = developerDialog.findViewById(R.id.longitudeNet);
        netQualityText = developerDialog.findViewById(R.id.qualityNet);

    }

    /**
     * Built eagerly in onActivityCreated, and lazily again in showGpsInfoDialog if missing.
     * Closing it through its exit button stops GPS status tracking.
     */
    protected void createGpsInfoDialog() {

        gpsInfoDialog = new Dialog(this.mActivity,
                android.R.style.Theme_Translucent);
        gpsInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        gpsInfoDialog.setCancelable(true);
        gpsInfoDialog.setContentView(R.layout.gpsinfo);

        gpsLatitudeText = gpsInfoDialog.findViewById(R.id.latitudeText);
        gpsLongitudeText = gpsInfoDialog.findViewById(R.id.longitudeText);
        gpsSpeedText = gpsInfoDialog.findViewById(R.id.speedText);
        gpsQualityText = gpsInfoDialog.findViewById(R.id.qualityText);
        gpsSatsTotalText = gpsInfoDialog.findViewById(R.id.satsTotalText);
        gpsSatsUsedText = gpsInfoDialog.findViewById(R.id.satsUsedText);

        gpsExitButton = gpsInfoDialog.findViewById(R.id.btnExit);
        gpsExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                gpsInfoDialog.dismiss();
                if (locationOverlay != null) {
                    locationOverlay.setGpsStatusTracking(false);
                }
            }
        });
    }

    /**
     * Turns on GPS status tracking on the location overlay so the satellite counts are filled
     * while the dialog is visible.
     */
    protected void showDeveloperDialog() {
        if (developerDialog == null) {
            this.createDeveloperDialog();
        }
        if (locationOverlay != null) {
            locationOverlay.setGpsStatusTracking(true);
        }

        developerDialog.show();
    }

    protected void showGpsInfoDialog() {
        if (gpsInfoDialog == null) {
            this.createGpsInfoDialog();
        }
        if (locationOverlay != null) {
            locationOverlay.setGpsStatusTracking(true);
        }

        gpsInfoDialog.show();
    }

    protected void openQuickPrefs() {
        Intent intent = new Intent(mActivity,
                QuickPrefsActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a new dialog on every call. The version comes from the package info, or "?" when the
     * package cannot be found.
     */
    protected void showAboutDialog() {
        aboutDialog = new Dialog(this.mActivity,
                android.R.style.Theme_Translucent);
        aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        aboutDialog.setCancelable(true);
        aboutDialog.setContentView(R.layout.about);
        final TextView version = aboutDialog.findViewById(R.id.appVersion_Text2);

        String versionString;
        try {
            versionString = this.mActivity.getPackageManager().getPackageInfo(
                    this.mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            versionString = "?";
        }

        version.setText(versionString);

        final ImageView icon = aboutDialog.findViewById(R.id.appIcon);

        icon.setBackgroundResource(getResources().getIdentifier("smartmaps",
                "drawable", this.mActivity.getPackageName()));
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                easterEggCount++;
            }
        });

        final Button ok = aboutDialog.findViewById(R.id.btnExit);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                aboutDialog.dismiss();
            }
        });

        Button btnRate = aboutDialog.findViewById(R.id.btnRate);
        Button btnEmail = aboutDialog.findViewById(R.id.btnEmail);
        Button btnPolicy = aboutDialog.findViewById(R.id.btnPrivacyPolicy);
        btnPolicy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    Builder builder = new Builder(baseActivity);
                    builder.setTitle("Privacy Policy");

                    WebView webview = new WebView(baseActivity);
                    webview.loadUrl("http://cartoapp.example/privacy_policy.html");
                    // Links keep loading inside the dialog's web view instead of leaving for a
                    // browser.
                    webview.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }
                    });

                    builder.setView(webview);
                    builder.setNegativeButton("Close",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                } catch (Exception ignored) {
                }
            }
        });

        // Without a network connection, the rate, email and privacy policy buttons are disabled.
        if (!NetworkUtils.hasNetworkConnection(this.mActivity)) {
            btnRate.setEnabled(false);
            btnEmail.setEnabled(false);
            btnPolicy.setEnabled(false);
        }

        // The market URI opens the store app. When no app handles it, the exception falls through
        // to the web URL.
        btnRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=org.prirerel.smartmapsoffline"));
                    startActivity(intent);

                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.prirerel.smartmapsoffline"));
                    startActivity(intent);
                }
            }
        });
        btnEmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@cartoapp.example", null));

                email.putExtra(Intent.EXTRA_SUBJECT, "Smart Maps Offline");

                startActivity(Intent.createChooser(email, "Complete action using"));

            }
        });

        aboutDialog.show();
    }

    /**
     * Takes the last path segment of the intent's data URI as a track id. Only a positive,
     * parsable id loads a track.
     */
    private void handleIntentData(Intent intent) {

        Uri data = intent.getData();
        if (data != null) {
            long trkId = -1;
            try {
                trkId = Long.parseLong(data.getLastPathSegment());
            } catch (Exception ignored) {
            }

            if (trkId > 0) {
                loadTrack(trkId);
            }
        }
    }

    /**
     * True when GPS or network location is enabled and the last location reports an accuracy above
     * 0 and up to 50 metres. For example, 35 m passes and 60 m does not. An accuracy of 0 is
     * treated as "not reported". The location overlay must exist, because it is read without a
     * check.
     */
    private boolean hasAccurateFix() {
        if ((this.locationOverlay.isGpsEnabled() || this.locationOverlay.isNetworkEnabled())
                && this.lastLocation != null
                && this.lastLocation.getAccuracy() != 0f
                && this.lastLocation.getAccuracy() <= 50) {
            return true;
        }

        return false;
    }

    /**
     * The share button is visible only while there is an accurate fix, which guarantees that
     * sharePosition has a lastLocation.
     */
    private void updateInfoButton() {
        if (hasAccurateFix()) {
            if (this.infoButton == null) {
                return;
            }
            this.infoButton.setVisibility(View.VISIBLE);
        } else {
            if (this.infoButton == null) {
                return;
            }
            this.infoButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the GPS info dialog from the location overlay. Latitude and longitude show six
     * decimals, followed by speed, fix quality and satellite counts. Any failure is swallowed.
     */
    private void updateGpsInfo() {

        try {
            if (this.locationOverlay != null) {
                double latitude = this.locationOverlay.getLatitude();
                double longitude = this.locationOverlay.getLongitude();
                int speed = this.locationOverlay.getSpeedKmh();

                gpsLatitudeText.setText(String.format("%.6f", latitude));
                gpsLongitudeText.setText(String.format("%.6f", longitude));
                gpsSpeedText.setText(speed + " " + getResources().getString(R.string.gpsinfo_Speed_Meter));
                gpsQualityText.setText(this.locationOverlay.getGpsStatusText());
                gpsSatsTotalText.setText(Integer.toString(this.locationOverlay.getSatelliteCount()));
                gpsSatsUsedText.setText(Integer.toString(this.locationOverlay.getUsedSatelliteCount()));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the GPS, network and fused positions side by side, each with six decimals and its
     * accuracy with two, plus speed and satellite counts.
     */
    private void updateDeveloperInfo() {
        try {
            if (this.locationOverlay != null) {
                double gpsLatitude = this.locationOverlay.getGpsLatitude();
                double gpsLongitude = this.locationOverlay.getGpsLongitude();
                float gpsAccuracy = this.locationOverlay.getGpsAccuracy();
                double netLatitude = this.locationOverlay.getNetworkLatitude();
                double netLongitude = this.locationOverlay.getNetworkLongitude();
                float netAccuracy = this.locationOverlay.getNetworkAccuracy();
                double fusedLatitude = this.locationOverlay.getFusedLatitude();
                double fusedLongitude = this.locationOverlay.getFusedLongitude();
                float fusedAccuracy = this.locationOverlay.getFusedAccuracy();
                int totalSats = this.locationOverlay.getSatelliteCount();
                int usedSats = this.locationOverlay.getUsedSatelliteCount();
                int speed = this.locationOverlay.getSpeedKmh();

                devLatitudeText.setText(String.format("%.6f", gpsLatitude));
                devLongitudeText.setText(String.format("%.6f", gpsLongitude));

                devSpeedText.setText(speed + " " + getResources().getString(R.string.gpsinfo_Speed_Meter));
                devQualityText.setText(String.format("%.2f", gpsAccuracy));
                devSatsTotalText.setText(Integer.toString(totalSats));
                devSatsUsedText.setText(Integer.toString(usedSats));

                googleLatitudeText.setText(String.format("%.6f", fusedLatitude));
                googleLongitudeText.setText(String.format("%.6f", fusedLongitude));

                googleQualityText.setText(String.format("%.2f", fusedAccuracy));

                netLatitudeText.setText(String.format("%.6f", netLatitude));
                netLongitudeText.setText(String.format("%.6f", netLongitude));

                netQualityText.setText(String.format("%.2f", netAccuracy));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens a dialog prefilled with the current map centre, rounded to five decimals with dot
     * separators so Double.valueOf can parse it back. "Show on map" centres at zoom 19 and drops a
     * balloon that a tap removes. Unparsable input shows "Incorrect coordinates!".
     */
    public void showCoordinateSearch() {
        final String title = getResources().getString(R.string.coords_search);

        final LayoutInflater inflater = this.baseActivity.getLayoutInflater();

        try {
            DecimalFormat formatter = new DecimalFormat("#.#####");

            String latitudeText = formatter.format(mapView.getModel().mapViewPosition.getMapPosition().latLong.getLatitude()).replace(",",
                    ".");
            String longitudeText = formatter.format(mapView.getModel().mapViewPosition.getMapPosition().latLong.getLongitude()).replace(",",
                    ".");
            View dialogView = inflater.inflate(R.layout.searchcoordinates, null);
            final EditText latitude = dialogView.findViewById(R.id.et_Latitude);

            latitude.setText(latitudeText);

            final EditText longitude = dialogView.findViewById(R.id.et_Longitude);
            longitude.setText(longitudeText);

            AlertDialog.Builder builder = new AlertDialog.Builder(this.baseActivity);
            builder.setTitle(title);
            builder.setView(dialogView);
            builder.setCancelable(false);
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
            builder.setPositiveButton(getResources().getString(R.string.Show_on_map),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {

                                MapPosition mapPosition = new MapPosition(new LatLong(Double.valueOf(latitude.getText()
                                        .toString()), Double.valueOf(longitude.getText().toString())), (byte) 19);

                                mapView.getModel().mapViewPosition.setMapPosition(mapPosition);

                                final TextView markerView = new TextView(
                                        baseActivity);
                                MarkerUtil
                                        .setBackground(
                                                markerView,
                                                getResources()
                                                        .getDrawable(R.drawable.balloon_overlay_unfocused));
                                markerView.setGravity(Gravity.CENTER);
                                markerView.setMaxEms(20);
                                markerView.setTextSize(15);
                                markerView.setTextColor(Color.BLACK);
                                markerView.setText(latitude.getText().toString()
                                        + ", " + longitude.getText().toString());
                                markerBitmap = MarkerUtil
                                        .viewToBitmap(baseActivity, markerView);
                                markerBitmap.incrementRefCount();
                                Marker coordinateMarker = new Marker(mapPosition.latLong,
                                        markerBitmap, 0, -markerBitmap.getHeight() / 2) {
                                    @Override
                                    public boolean onLongPress(
                                            LatLong tapLatLong,
                                            org.mapsforge.core.model.Point layerXY,
                                            org.mapsforge.core.model.Point tapXY) {

                                        if (contains(layerXY, tapXY)) {
                                            return true;
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onTap(LatLong geoPoint,
                                                         org.mapsforge.core.model.Point layerXY,
                                                         org.mapsforge.core.model.Point tapXY) {

                                        if (contains(layerXY, tapXY)) {
                                            layerManagers.get(0).getLayers().remove(this);
                                        }

                                        return false;
                                    }

                                };

                                layerManagers.get(0).getLayers().add(coordinateMarker);

                                // Following would pull the map back to the device position, so it
                                // is turned off.
                                if (locationOverlay != null) {
                                    locationOverlay.setFollowLocation(false);
                                }
                            } catch (Exception ignored) {
                                Toast.makeText(baseActivity.getBaseContext(), "Incorrect coordinates!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the favorites of the current map. With none, it offers a KML import. Otherwise it
     * shows a searchable list: a tap moves the map there, a long press deletes the favorite, and
     * the buttons import KML or export all favorites to a KML file.
     */
    protected void showFavoritesDialog() {
        try {
            if (this.favoritesDialog == null) {
                this.favoritesDialog = new Dialog(this.baseActivity, android.R.style.Theme_Translucent);
                this.favoritesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

            this.favorites = this.dataStore.getFavorites(this.currentMap.type);

            if (this.favorites == null || this.favorites.size() == 0) {
                Builder messageBuilder = new Builder(this.baseActivity);
                messageBuilder.setIcon(getResources().getIdentifier(
                        "smartmaps", "drawable", this.baseActivity.getPackageName()));
                messageBuilder.setTitle(getResources().getString(R.string.mp_favorites));
                messageBuilder.setMessage(getResources().getString(R.string.mp_nofavorites));
                messageBuilder.setNegativeButton(getResources().getString(R.string.load_kmz_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The chooser lists only names ending in ".kml". The chosen path goes
                            // to importKml.
                            new FileChooserDialog(mActivity).setFilter(".*\\.kml").setOnFileSelectedListener(
                                    new FileChooserDialog.FileSelectedListener() {
                                        @Override
                                        public void onFileSelected(String path) {
                                            importKml(path);
                                        }
                                    }).show();
                            Toast.makeText(mActivity, getResources().getString(R.string.bookmarks_usage_hint), Toast.LENGTH_LONG).show();
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(mActivity, "File manager can not be found", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                messageBuilder.setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                messageBuilder.show();
            } else {

                Builder messageBuilder = new Builder(this.baseActivity);

                try {
                    // Search favorites
                    final EditText searchField = new EditText(baseActivity);
                    final ListView favoritesList = new ListView(baseActivity, null, R.attr.customListViewStyle);
                    searchField.setHint(getResources().getString(R.string.mp_searchfavorites));

                    searchField.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.discoverseed_larg1, 0, 0, 0);

                    // filteredFavorites is rebuilt as a fresh copy of favorites each time the
                    // dialog opens. The adapter shares this list.
                    if (this.filteredFavorites != null) {
                        this.filteredFavorites.clear();
                        this.filteredFavorites.trimToSize();
                        this.filteredFavorites = null;

                    }
                    this.filteredFavorites = new ArrayList<FavoriteItem>();

                    for (int i = 0; i < this.favorites.size(); i++) {

                        this.filteredFavorites.add(this.favorites.get(i));
                    }

                    final LinearLayout linearLayout = new LinearLayout(baseActivity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.addView(searchField);
                    linearLayout.addView(favoritesList);

                    messageBuilder.setView(linearLayout);

                    final FavoritesAdapter favoritesAdapter = new FavoritesAdapter(
                            baseActivity, this.filteredFavorites);

                    favoritesList.setAdapter(favoritesAdapter);
                    favoritesList.setBackgroundColor(this.getResources().getColor(R.color.blue));

                    favoritesList.setDivider(new ColorDrawable(getResources().getColor(R.color.divider_custom)));
                    favoritesList.setDividerHeight(2);

                    favoritesList.setOnItemLongClickListener(new OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                            new AlertDialog.Builder(ImprovedMapFragment.this.baseActivity)
                                    .setIcon(getResources().getIdentifier(
                                            "smartmaps", "drawable", ImprovedMapFragment.this.baseActivity.getPackageName()))
                                    .setTitle(getResources().getString(R.string.warning))
                                    .setMessage(getResources().getString(R.string.mp_suredeletefavorites))
                                    .setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The position comes from the list as currently
                                            // displayed, so it indexes the filtered list.
                                            FavoriteItem selectedFavorite = filteredFavorites.get(position);

                                            // Remove favorite marker
                                            for (LayerManager layerManager : ImprovedMapFragment.this.layerManagers) {
                                                for (Layer layer : layerManager.getLayers()) {
                                                    if (layer instanceof Marker) {
                                                        if (layer.getPosition().latitude == selectedFavorite.getLatitude() && layer.getPosition().longitude == selectedFavorite.getLongitude()) {
                                                            layerManager.getLayers().remove(layer);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            // The favorite is removed from the store first, then
                                            // from both in-memory lists, and a new adapter shows
                                            // the shorter list.
                                            dataStore.removeFavorite(selectedFavorite, currentMap.type);

                                            filteredFavorites.remove(selectedFavorite);
                                            favorites.remove(selectedFavorite);

                                            FavoritesAdapter filteredAdapter = new FavoritesAdapter(mActivity, filteredFavorites);

                                            favoritesList.setAdapter(filteredAdapter);

                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                            return true;
                        }
                    });
                    favoritesList.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // Turns off following so the map stays at the chosen favorite.
                            ImprovedMapFragment.this.favoritesDialog.dismiss();
                            FavoriteItem favorite = filteredFavorites.get(position);
                            final MapPosition mapPosition = new MapPosition(new LatLong(favorite.getLatitude(), favorite.getLongitude()), (byte) 19);
                            mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
                            if (ImprovedMapFragment.this.locationOverlay != null) {
                                ImprovedMapFragment.this.locationOverlay.setFollowLocation(false);
                            }
                        }
                    });
                    // Keeps favorites whose lower-cased title contains the trimmed, lower-cased
                    // search text. Titles shorter than the raw text length are skipped. For
                    // example, "ca" matches "Cafe Central", while the text "abc" skips the title
                    // "ab". The same contains test applies at any text length.
                    searchField.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                            // The search icon is dropped once typing starts.
                            searchField.setCompoundDrawablesWithIntrinsicBounds(
                                    0, 0, 0, 0);

                            searchLength = searchField.getText().length();

                            filteredFavorites.clear();

                            String searchWord = searchField.getText().toString()
                                    .trim().toLowerCase();

                            for (int idx = 0; idx < ImprovedMapFragment.this.favorites
                                    .size(); idx++) {

                                if (searchLength <= favorites.get(idx).getTitle().length()) {
                                    String favoriteTitle = favorites.get(idx).getTitle().toLowerCase();

                                    if (searchField.getText().toString().length() >= 2) {
                                        if (favoriteTitle.contains(searchWord)) {
                                            filteredFavorites.add(favorites.get(idx));
                                        }
                                    } else {
                                        if (favoriteTitle.contains(searchWord)) {
                                            filteredFavorites.add(favorites.get(idx));
                                        }
                                    }

                                }

                            }

                            FavoritesAdapter filteredAdapter = new FavoritesAdapter(
                                    baseActivity, filteredFavorites);

                            favoritesList.setAdapter(filteredAdapter);

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    messageBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    messageBuilder.setNeutralButton(getResources().getString(R.string.load_kmz_title), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                new FileChooserDialog(mActivity).setFilter(".*\\.kml").setOnFileSelectedListener(
                                        new FileChooserDialog.FileSelectedListener() {
                                            @Override
                                            public void onFileSelected(String path) {
                                                importKml(path);
                                            }
                                        }).show();
                                Toast.makeText(mActivity, getResources().getString(R.string.bookmarks_usage_hint), Toast.LENGTH_LONG).show();
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(mActivity, "File manager can not be found", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    messageBuilder.setNegativeButton(getResources().getString(R.string.share), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Create a KML document with points
                            Kml kml = new Kml();
                            Folder kmlFolder = new Folder();
                            kml.setFeature(kmlFolder);
                            // Exports all favorites of the map, not only the filtered ones.
                            // Placemark.setLocation takes longitude first.
                            for (int i = 0; i < favorites.size(); i++) {
                                // The point
                                Placemark kmlPoint = new Placemark(favorites.get(i).getTitle());
                                kmlPoint.setLocation(favorites.get(i).getLongitude(), favorites.get(i).getLatitude());
                                kmlPoint.setDescription(getResources().getString(R.string.mp_added) + " " + favorites.get(i).getCreated());
                                kmlFolder.addFeature(kmlPoint);
                            }
                            try {
                                // The file is named SMKmlExport, a yyyy-MM-dd-HHmmss time stamp
                                // and ".kml". It is written to the public Downloads folder when
                                // that path is a directory, and to the map directory otherwise.
                                File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());
                                String file = "SMKmlExport" + new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date()) + ".kml";
                                String path = f.isDirectory()?(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + file):(getMapDirectory() + File.separator + file);
                                kml.createKml(path);
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle("Export KML complete").setMessage("File path: " + path).setCancelable(false)
                                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                builder.create().show();
                            } catch (KmlException ex) {
                                ex.printStackTrace();
                            } catch (IOException ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ignored) {
                }

                // Stored so the item click listener can dismiss the dialog that is actually shown.
                this.favoritesDialog = messageBuilder.show();

            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Does nothing when no map is loaded. With location permission, it creates the location
     * overlay if it is missing and offers the location settings while location is off. Otherwise
     * it opens the tracking control screen, whose result comes back under request code 1. Without
     * permission, it explains why and requests it.
     */
    public void ActivateTracking(View v) throws ExceptionTypes.MissingClassException {
        if (mapCount == 0) {
            return;
        }

        if (PermissionUtils.hasLocationPermission(mActivity)) {
            if (locationOverlay == null) {
                this.locationOverlay = new LocationOverlay(this.baseActivity, this.mapViewPositions.get(0), this.followCursorBitmap,
                        DevPrefs.isGoogleLocation(this.mActivity), DevPrefs.isAndroidLocation(this.mActivity));
                this.locationOverlay.setMinDistance(0);
                this.locationOverlay.setMinTime(0);

                this.layerManagers.get(0).getLayers().add(this.locationOverlay);
                this.locationOverlay.startTracking(false);
            }

            if (this.locationOverlay != null ? !this.locationOverlay.isLocationEnabled() : true) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);

                builder.setIcon(getResources().getIdentifier("smartmaps", "drawable", this.mActivity.getPackageName()));
                builder.setTitle(getResources().getString(R.string.gps_not_enabled));
                builder.setMessage(getResources().getString(R.string.gps_not_enabled_info));
                builder.setPositiveButton(getResources().getString(R.string.action_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                return;
            }

            Intent startTracking = new Intent(this.mActivity, ControlTracking.class);
            // CLEAR_TOP together with SINGLE_TOP reuses an open tracking control screen instead of
            // stacking a new one.
            startTracking.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(startTracking, 1);
        } else {
            try {
                String text = getResources().getString(R.string.app_name)
                        + " "
                        + getResources().getString(
                        R.string.onboarding_detail_permissions_title)
                        + "\n - "
                        + getResources().getString(
                        R.string.onboarding_detail_permissions_location_title);

                new AlertDialog.Builder(baseActivity).setIcon(R.drawable.smartmaps)
                        .setTitle(R.string.onboarding_storage_permissions_title)
                        .setMessage(text)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                PermissionUtils.requestLocationPermission(mActivity, 1);
                            }
                        }).setCancelable(false).show();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same gating as ActivateTracking. It also needs a known position, since a currentLatitude of
     * 0 means unknown. It then centres at zoom 18 and, when is_center_position is on, keeps
     * following the location.
     */
    public void ActivateMyPlace(View v) throws ExceptionTypes.MissingClassException {
        if (mapCount == 0) {
            return;
        }

        if (PermissionUtils.hasLocationPermission(this.baseActivity)) {
            if (this.locationOverlay == null) {
                this.locationOverlay = new LocationOverlay(this.baseActivity, this.mapViewPositions.get(0), this.followCursorBitmap,
                        DevPrefs.isGoogleLocation(this.mActivity), DevPrefs.isAndroidLocation(this.mActivity));
                this.locationOverlay.setMinDistance(0);
                this.locationOverlay.setMinTime(0);

                this.layerManagers.get(0).getLayers().add(this.locationOverlay);
                this.locationOverlay.startTracking(false);
            }

            if (this.locationOverlay != null ? !this.locationOverlay.isLocationEnabled() : true) {

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setIcon(getResources().getIdentifier("smartmaps",
                        "drawable", mActivity.getPackageName()));
                builder.setTitle(getResources().getString(R.string.gps_not_enabled));
                builder.setMessage(getResources().getString(
                        R.string.gps_not_enabled_info));
                builder.setPositiveButton(getResources().getString(R.string.action_settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivityForResult(
                                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                        0);
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
                return;
            }

            // A latitude of exactly 0 counts as "no fix yet", so a real position on the equator is
            // refused here as well.
            if (currentLatitude == 0.0) {
                Toast.makeText(mActivity, R.string.Position_not_yet_known, Toast.LENGTH_LONG).show();
                return;
            }

            if (this.locationOverlay == null) {
                Drawable markerDrawable = this.getResources().getDrawable(R.drawable.follow_cursor);
                if (markerDrawable != null) {
                    this.followCursorBitmap = AndroidGraphicFactory.convertToBitmap(markerDrawable);
                }
                if (this.followCursorBitmap == null) {
                    return;
                }
                this.locationOverlay = new LocationOverlay(this.baseActivity, this.mapViewPositions.get(0), this.followCursorBitmap,
                        DevPrefs.isGoogleLocation(this.mActivity), DevPrefs.isAndroidLocation(this.mActivity));
                this.locationOverlay.setMinDistance(0);
                this.locationOverlay.setMinTime(0);

                this.layerManagers.get(0).getLayers().add(this.locationOverlay);
                this.locationOverlay.startTracking(false);
            }

            final LatLong latLong = new LatLong(this.currentLatitude, this.currentLongitude);
            final MapPosition mapPosition = new MapPosition(latLong, (byte) 18);

            this.mapView.getModel().mapViewPosition.setMapPosition(mapPosition);

            if (this.preferences != null && this.preferences.getBoolean("is_center_position", false)) {
                this.locationOverlay.setFollowLocation(true);
            }
        } else {
            try {
                String text = getResources().getString(R.string.app_name)
                        + " "
                        + getResources().getString(
                        R.string.onboarding_detail_permissions_title)
                        + "\n - "
                        + getResources()
                        .getString(
                                R.string.onboarding_detail_permissions_location_title);

                new AlertDialog.Builder(this.baseActivity).setIcon(R.drawable.smartmaps).setTitle(R.string.onboarding_storage_permissions_title)
                        .setMessage(text).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                PermissionUtils.requestLocationPermission(mActivity, 1);
                            }
                        }).setCancelable(false).show();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * The first call starts measuring and swaps the measure button for the clear button. A second
     * call stops measuring and clears everything through clearMeasure.
     */
    public void ActivateMeasure(View v) {

        if (!measuring) {
            measuring = true;
            if (this.measureButton != null) {
                this.measureButton.setVisibility(View.GONE);
            }
            if (this.measureClearButton != null) {
                this.measureClearButton.setVisibility(View.VISIBLE);
            }

        } else {
            measuring = false;
            clearMeasure();
        }

    }

    /**
     * Running total in metres, summed segment by segment in addMeasurePoint.
     */
    double measureDistance = 0;

    Polyline measureLine = null;
    Marker measureEndMarker = null;
    /**
     * Shared by the measurement start pin and the direction target pin, so clearing one clears the
     * other.
     */
    Marker destinationMarker = null;

    /**
     * Tapped points in order. Null until the first tap while measuring.
     */
    List<LatLong> measurePoints = null;
    boolean measuring = false;

    /**
     * Removes the measurement line, the end label and the destination pin from the map, then
     * resets every measuring field and swaps the buttons back. onPause and the direction dialog
     * both call it.
     */
    public void clearMeasure() {

        if (measureLine != null) {
            layerManagers.get(0).getLayers().remove(measureLine);
        }
        if (measureEndMarker != null) {
            layerManagers.get(0).getLayers().remove(measureEndMarker);
        }

        if (destinationMarker != null) {
            layerManagers.get(0).getLayers().remove(destinationMarker);
        }

        if (this.measureButton != null) {
            this.measureButton.setVisibility(View.VISIBLE);
        }
        if (this.measureClearButton != null) {
            this.measureClearButton.setVisibility(View.GONE);
        }
        measuring = false;
        measurePoints = null;
        measureLine = null;
        measureDistance = 0;
        measureEndMarker = null;
        destinationMarker = null;

    }

    /**
     * Recognises track lines only by stroke color: either the translucent color built below or
     * black. Other polylines, such as the measurement line, have a different color and stay.
     */
    private void removeTrackPolylines() {
        int trackColor = Color.argb(210, 113, 105, 252);
        for (final Object layer : layerManagers.get(0).getLayers()) {
            if (layer instanceof Polyline) {
                Polyline polyline = (Polyline) layer;

                if (polyline.getPaintStroke().getColor() == trackColor) {
                    layerManagers.get(0).getLayers().remove(polyline);
                }
                if (polyline.getPaintStroke().getColor() == Color.BLACK) {
                    layerManagers.get(0).getLayers().remove(polyline);
                }
            }
        }
    }

    /**
     * Called for every tap that reaches the map's render layer, and ignored unless measuring. The
     * first tap places a start pin. Each later tap adds the distance from the previous point,
     * redraws the line through all points, and labels the new point with the total.
     */
    public void addMeasurePoint(LatLong geoPoint) {
        if (measuring) {
            if (measurePoints == null) {
                measurePoints = new ArrayList<>();
            }
            measurePoints.add(geoPoint);
            if (measurePoints.size() > 1) {

                if (measureLine != null) {
                    layerManagers.get(0).getLayers().remove(measureLine);
                }
                if (measureEndMarker != null) {
                    layerManagers.get(0).getLayers().remove(measureEndMarker);
                }

                // Only the newest segment is added to the total. For example, taps 1200 m and then
                // 800 m apart give 2000 m.
                measureDistance += OfflineSearch.distanceMeters(measurePoints.get(measurePoints.size() - 2).latitude,
                        measurePoints.get(measurePoints.size() - 2).longitude, geoPoint.latitude, geoPoint.longitude);

                // The line is rebuilt from all points on every tap, after the previous one was
                // removed above.
                measureLine = new Polyline(
                        MarkerUtil.createPaint(
                                AndroidGraphicFactory.INSTANCE.createColor(255, 0, 0, 255), 4, Style.STROKE),
                        AndroidGraphicFactory.INSTANCE);

                List<LatLong> latLongs = measureLine.getLatLongs();
                for (int i = 0; i < measurePoints.size(); i++) {
                    latLongs.add(measurePoints.get(i));
                }

                layerManagers.get(0).getLayers().add(measureLine);

                final TextView markerView = new TextView(this.mActivity);
                MarkerUtil.setBackground(markerView, getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
                markerView.setGravity(Gravity.CENTER);
                markerView.setMaxEms(20);
                markerView.setTextSize(15);
                markerView.setTextColor(Color.BLACK);

                DecimalFormat formatter = new DecimalFormat("#.###");

                // The unit label is the preference value itself. Any value other than "km" uses
                // the mile factor. For example, 2000 m shows "2 km" or "1.243 <unit>" (2000 ×
                // 0.00062137 = 1.24274).
                String unit = this.preferences.getString("measure_unit", "km");

                markerView.setText(formatter.format(measureDistance
                        * (unit.equals("km") ? 0.001 : 0.00062137))
                        + " " + unit);
                this.markerBitmap = MarkerUtil.viewToBitmap(this.mActivity, markerView);

                if (this.markerBitmap == null) {
                    return;
                }
                this.markerBitmap.incrementRefCount();
                measureEndMarker = new Marker(geoPoint, this.markerBitmap, 0,
                        -this.markerBitmap.getHeight() / 2) {

                };

                // The label marker overrides no tap handlers, so taps pass through to the layers
                // below.
                layerManagers.get(0).getLayers().add(measureEndMarker);
            } else {
                // start point

                final TextView markerView = new TextView(this.mActivity);

                MarkerUtil.setBackground(markerView, getResources().getDrawable(R.drawable.bluepin));

                this.markerBitmap = MarkerUtil.viewToBitmap(this.mActivity, markerView);
                if (this.markerBitmap == null) {
                    return;
                }
                this.markerBitmap.incrementRefCount();
                // The start pin uses destinationMarker, so clearMeasure also removes it.
                destinationMarker = new Marker(geoPoint, this.markerBitmap, 0, -this.markerBitmap.getHeight() / 2);
                layerManagers.get(0).getLayers().add(destinationMarker);

            }
        }
    }

    /**
     * Builds a box of about ±10 m around the point, looks up points of interest inside it in the
     * map file that contains the point, and offers to save a favorite, prefilled with the nearest
     * POI title. In direction mode, a choice list also offers to set the point as the direction
     * target.
     */
    public void showLongPressMenu(final LatLong geoPoint, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {

        double lat = geoPoint.latitude;
        double lon = geoPoint.longitude;

        // Earth radius in metres.
        double RADIUS = 6378000; // earth

        // Half-width in degrees: 10 / 6378000 = 1.568e-6 rad, about 0.0000898°. Longitude is
        // divided by cos(latitude). At latitude 60, cos is 0.5, so the half-width doubles to about
        // 0.00018°.
        double maxLon = lon + Math.asin(10 / RADIUS / Math.cos(Math.PI * lat / 180)) * 180 / Math.PI;
        double minLon = lon - Math.asin(10 / RADIUS / Math.cos(Math.PI * lat / 180)) * 180 / Math.PI;
        double maxLat = lat + Math.asin(10 / RADIUS) * 180 / Math.PI;
        double minLat = lat - Math.asin(10 / RADIUS) * 180 / Math.PI;

        String mapType = "";
        // Opens each map file to test its bounding box and closes it again. The first map that
        // contains the point wins.
        for (Poi poi : this.mapList) {
            File file = getMapFile(poi.type + ".map");
            MapFile rawMap = new MapFile(file);
            LatLong p = new LatLong(lat, lon);
            boolean inMap = rawMap.getMapFileInfo().boundingBox.contains(p);
            rawMap.close();

            if (inMap) {
                mapType = poi.type;
                break;
            }
        }

        // When no map contains the point, the search uses the current map.
        if (mapType.length() == 0) {
            mapType = this.currentMap.type;
        }

        final ArrayList<Poi> locations = OfflineSearch.findPois(getMapDirectory(), geoPoint.latitude, geoPoint.longitude, mapType,
                getResources().getConfiguration().locale.getLanguage(), maxLat, minLat, maxLon, minLon);

        if (this.dataStore != null && this.dataStore.directionMode) {

            // create the linear layout
            LinearLayout layout = new LinearLayout(this.mActivity);
            layout.setOrientation(LinearLayout.VERTICAL);

            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(
                    baseActivity, R.style.AlertDialogTheme);

            AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
            builder.setView(layout);

            builder.setTitle(baseActivity.getResources().getString(R.string.action) + ":");

            // Item 0 saves a favorite and item 1 sets the direction target. The choice dialog is
            // dismissed after either.
            builder.setSingleChoiceItems(baseActivity.getResources().getStringArray(R.array.map_choice), -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:

                            final EditText commentText = new EditText(mActivity);
                            // set text
                            commentText.setHint(getResources().getString(R.string.mp_addcomment));
                            if (locations.size() > 0) {
                                commentText.setText(locations.get(0).title);
                            }

                            final ImageView imgColor = createColorPickerIcon();
                            final LinearLayout linearLayout = new LinearLayout(mActivity);
                            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                            EditText text = new EditText(mActivity);

                            text.setText(getResources().getString(R.string.fv_color) + "  ");
                            text.setFocusable(false);
                            linearLayout.addView(text);
                            linearLayout.addView(imgColor);

                            final LinearLayout layoutVertical = new LinearLayout(mActivity);
                            layoutVertical.setOrientation(LinearLayout.VERTICAL);
                            layoutVertical.addView(linearLayout);
                            layoutVertical.addView(commentText);

                            Builder messageBuilder = new Builder(mActivity);
                            messageBuilder.setView(layoutVertical);
                            messageBuilder
                                    .setIcon(mActivity.getResources().getIdentifier("smartmaps",
                                            "drawable", mActivity.getPackageName()));
                            messageBuilder.setTitle(getResources().getString(R.string.mp_favorites));
                            messageBuilder.setMessage(getResources().getString(R.string.mp_addfavoritestext));
                            messageBuilder.setPositiveButton(getResources().getString(R.string.mp_addfavorites),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                            final FavoriteItem entry = new FavoriteItem();
                                            // The favorite is stored under the current map, even
                                            // when the POI search used another map file.
                                            entry.setCode(currentMap.type);

                                            if (commentText.getText().toString().trim().length() > 0) {
                                                entry.setTitle(commentText.getText().toString().trim());
                                            } else {
                                                DecimalFormat formatter = new DecimalFormat("#.000");
                                                entry.setTitle(formatter.format(geoPoint.latitude).replace(",", ".") + ", "
                                                        + formatter.format(geoPoint.longitude).replace(",", "."));
                                            }
                                            entry.setLatitude(geoPoint.latitude);
                                            entry.setLongitude(geoPoint.longitude);

                                            Date date = new Date();
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            String created = dateFormat.format(date);

                                            entry.setCreated(created);
                                            entry.setColor((int) imgColor.getTag());

                                            dataStore.addFavorite(entry, currentMap.type);
                                            Marker favoriteMarker = createFavoriteMarker(entry.getTitle(), geoPoint, (int) imgColor.getTag());
                                            if (favoriteMarker != null) {
                                                layerManagers.get(0).getLayers().add(favoriteMarker);
                                            }

                                        }
                                    });

                            messageBuilder.setNegativeButton(getResources()
                                    .getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            messageBuilder.show();

                            break;
                        case 1:
                            // set direction

                            LinearLayout layout = new LinearLayout(mActivity);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            Builder alert = new AlertDialog.Builder(mActivity);
                            alert.setView(layout);
                            alert.setIcon(mActivity.getResources().getIdentifier("smartmaps", "drawable", mActivity.getPackageName()));
                            alert.setTitle(getResources().getString(R.string.direction));
                            alert.setMessage(getResources().getString(R.string.set_direction_text));

                            alert.setPositiveButton(getResources().getString(R.string.set_direction),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // The target is set only when a location overlay
                                            // exists. The pin and the stored target below are set
                                            // in either case.
                                            if (locationOverlay != null) {
                                                Location target = new Location("");
                                                target.setLatitude(geoPoint.latitude);
                                                target.setLongitude(geoPoint.longitude);

                                                locationOverlay.setTargetLocation(target);

                                            }

                                            // clearMeasure runs first because the new pin reuses
                                            // destinationMarker, and a measurement start pin would
                                            // otherwise be left behind.
                                            clearMeasure();
                                            TextView markerView = new TextView(mActivity);
                                            MarkerUtil.setBackground(markerView, getResources().getDrawable(R.drawable.bluepin));

                                            markerBitmap = MarkerUtil.viewToBitmap(mActivity, markerView);
                                            if (markerBitmap == null) {
                                                return;
                                            }
                                            markerBitmap.incrementRefCount();
                                            destinationMarker = new Marker(geoPoint, markerBitmap, 0, -markerBitmap.getHeight() / 2);
                                            layerManagers.get(0).getLayers().add(destinationMarker);
                                            // Saves the target and the active flag. createLayers
                                            // restores them and asks whether to continue the
                                            // direction.
                                            if (dataStore != null) {
                                                dataStore.directionLatitude = geoPoint.latitude;
                                                dataStore.saveDirectionLatitude();
                                                dataStore.directionLongitude = geoPoint.longitude;
                                                dataStore.saveDirectionLongitude();
                                                dataStore.directionActive = true;
                                                dataStore.setDirectionActive(true);
                                            }
                                            refreshDirectionViews(true);
                                        }
                                    });

                            alert.setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            clearMeasure();
                                        }
                                    });

                            alert.show();

                            break;

                        default:
                            break;
                    }

                    dialog.dismiss();
                }
            });

            builder.create().show();

        } else {
            final EditText editText = new EditText(mActivity);
            // set text
            editText.setHint(getResources().getString(R.string.mp_addcomment));
            if (locations.size() > 0) {
                editText.setText(locations.get(0).title);
            }

            final ImageView imgColor = this.createColorPickerIcon();
            final LinearLayout linearLayout = new LinearLayout(mActivity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            EditText text = new EditText(mActivity);

            text.setText(this.getResources().getString(R.string.fv_color) + " ");
            text.setFocusable(false);
            linearLayout.addView(text);
            linearLayout.addView(imgColor);

            final LinearLayout layout = new LinearLayout(mActivity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(linearLayout);
            layout.addView(editText);
            Builder builder = new AlertDialog.Builder(mActivity);
            builder.setView(layout);
            builder.setIcon(mActivity.getResources().getIdentifier("smartmaps", "drawable", mActivity.getPackageName()));
            builder.setTitle(getResources().getString(R.string.mp_favorites));
            builder.setMessage(getResources().getString(R.string.mp_addfavoritestext));
            builder.setPositiveButton(getResources().getString(R.string.mp_addfavorites),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            final FavoriteItem entry = new FavoriteItem();
                            entry.setCode(currentMap.type);

                            if (editText.getText().toString().trim().length() > 0) {
                                entry.setTitle(editText.getText().toString().trim());
                            } else {
                                DecimalFormat formatter = new DecimalFormat("#.000");
                                entry.setTitle(formatter.format(geoPoint.latitude).replace(",", ".") + ", "
                                        + formatter.format(geoPoint.longitude).replace(",", "."));
                            }
                            entry.setLatitude(geoPoint.latitude);
                            entry.setLongitude(geoPoint.longitude);

                            Date date = new Date();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String created = dateFormat.format(date);

                            entry.setCreated(created);
                            entry.setColor((int) imgColor.getTag());

                            dataStore.addFavorite(entry, currentMap.type);
                            Marker favoriteMarker = createFavoriteMarker(entry.getTitle(), geoPoint, (int) imgColor.getTag());
                            if (favoriteMarker != null) {
                                layerManagers.get(0).getLayers().add(favoriteMarker);
                            }

                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }

    }

    /**
     * Returns an icon that starts as blue with tag 1. Tapping it opens a dialog of eight swatches
     * in two rows. A chosen swatch sets the icon and stores its index (1 blue, 2 brown, 3 green, 4
     * orange, 5 pink, 6 purple, 7 red, 8 yellow) as the tag, which the callers read as an int.
     */
    private ImageView createColorPickerIcon() {
        final ImageView imgColor = new ImageView(this.mActivity);
        imgColor.setImageResource(R.drawable.fav_blue);
        imgColor.setClickable(true);
        imgColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog colorDialog;
                // From Lollipop on, the dialog uses the Material light alert theme. Older versions
                // use the default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    colorDialog = new Dialog(mActivity, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    colorDialog = new Dialog(mActivity);
                }

                LinearLayout globalLayout = new LinearLayout(mActivity);
                globalLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout horizontal = new LinearLayout(mActivity);
                horizontal.setOrientation(LinearLayout.HORIZONTAL);
                horizontal.setGravity(Gravity.CENTER);
                horizontal.setPadding(10, 10, 10, 10);

                final ImageView imgColor1 = new ImageView(mActivity);
                imgColor1.setLayoutParams(new TableLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                imgColor1.setImageResource(R.drawable.fav_blue_pr);

                imgColor1.setClickable(true);
                imgColor1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor.setImageResource(R.drawable.fav_blue);
                        imgColor.setTag(1);
                        colorDialog.dismiss();
                    }
                });
                final ImageView imgColor2 = new ImageView(mActivity);
                imgColor2.setImageResource(R.drawable.fav_brown_pr);
                imgColor2.setLayoutParams(new TableLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                imgColor2.setClickable(true);
                imgColor2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor.setImageResource(R.drawable.fav_brown);
                        imgColor.setTag(2);
                        colorDialog.dismiss();
                    }
                });
                final ImageView imgColor3 = new ImageView(mActivity);
                imgColor3.setLayoutParams(new TableLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                imgColor3.setImageResource(R.drawable.fav_green_pr);
                imgColor3.setClickable(true);
                imgColor3.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor.setImageResource(R.drawable.fav_green);
                        imgColor.setTag(3);
                        colorDialog.dismiss();
                    }
                });

                final ImageView imgColor4 = new ImageView(mActivity);
                imgColor4.setLayoutParams(new TableLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                imgColor4.setImageResource(R.drawable.fav_orange_pr);
                imgColor4.setClickable(true);
                imgColor4.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor.setImageResource(R.drawable.fav_orange);
                        imgColor.setTag(4);
                        colorDialog.dismiss();
                    }
                });

                horizontal.addView(imgColor1);
                horizontal.addView(imgColor2);
                horizontal.addView(imgColor3);
                horizontal.addView(imgColor4);

                LinearLayout horizontal2 = new LinearLayout(mActivity);
                horizontal2.setOrientation(LinearLayout.HORIZONTAL);
                horizontal2.setGravity(Gravity.CENTER);
                horizontal2.setPadding(10, 10, 10, 10);

                final ImageView imgColor5 = new ImageView(mActivity);
                imgColor5.setLayoutParams(new TableLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                imgColor5.setImageResource(R.drawable.fav_pink_pr);
                imgColor5.setClickable(true);
                imgColor5.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor.setImageResource(R.drawable.fav_pink);
                        imgColor.setTag(5);
                        colorDialog.dismiss();
                    }
                });
                final ImageView imgColor6 = new ImageView(mActivity);
                imgColor6.setImageResource(R.drawable.fav_purple_pr);
                imgColor6.setLayoutParams(new TableLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                imgColor6.setClickable(true);
                imgColor6.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor.setImageResource(R.drawable.fav_purple);
                        imgColor.setTag(6);
                        colorDialog.dismiss();
                    }
                });

                final ImageView imgColor7 = new ImageView(mActivity);
                imgColor7.setLayoutParams(new TableLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                imgColor7.setImageResource(R.drawable.fav_red_pr);
                imgColor7.setClickable(true);
                imgColor7.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor.setImageResource(R.drawable.fav_red);
                        imgColor.setTag(7);
                        colorDialog.dismiss();
                    }
                });

                final ImageView imgColor8 = new ImageView(mActivity);
                imgColor8.setLayoutParams(new TableLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                imgColor8.setImageResource(R.drawable.fav_yellow_pr);
                imgColor8.setClickable(true);
                imgColor8.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor.setImageResource(R.drawable.fav_yellow);
                        imgColor.setTag(8);
                        colorDialog.dismiss();
                    }
                });

                horizontal2.addView(imgColor5);
                horizontal2.addView(imgColor6);
                horizontal2.addView(imgColor7);
                horizontal2.addView(imgColor8);

                colorDialog.setTitle(getResources().getString(R.string.fv_color));

                globalLayout.addView(horizontal);
                globalLayout.addView(horizontal2);

                colorDialog.setContentView(globalLayout);
                colorDialog.show();

            }
        });
        // A picker that is never opened still reports color index 1.
        imgColor.setTag(1);
        return imgColor;
    }

    /**
     * Shows the direction and distance widgets, fed by the location overlay, while a direction
     * target is active (as the developer switches allow), and hides them otherwise.
     */
    private void refreshDirectionViews(boolean active) {
        // Connects both widgets to the current location overlay before setting their status.
        this.directionView.attachSources(this.mActivity, this.locationOverlay);
        this.directionView.setDirectionStatus(active);
        this.directionView.setVisibility(active && DevPrefs.isWidgetDirection(this.mActivity) ? View.VISIBLE : View.GONE);
        this.distanceView.setSources(this.mActivity, this.locationOverlay);
        this.distanceView.setDistanceStatus(active);
        this.distanceView.setVisibility(active && DevPrefs.isWidgetDistance(this.mActivity) ? View.VISIBLE : View.GONE);
    }

    /**
     * Map zoom is limited to 4 through 19. For example, at zoom 19 the plus button is disabled and
     * shows the greyed image, and at zoom 4 the minus button does.
     */
    private void changeZoomControls(int zoomLevel) {
        this.zoomInButton.setEnabled(zoomLevel < 19);
        this.zoomOutButton.setEnabled(zoomLevel > 4);

        if (this.zoomInButton.isEnabled()) {
            this.zoomInButton.setImageResource(R.drawable.zoom_plus);
        } else {
            this.zoomInButton.setImageResource(R.drawable.zoom_plus_pressed_translucent);
        }

        if (this.zoomOutButton.isEnabled()) {
            this.zoomOutButton.setImageResource(R.drawable.zoom_minus);
        } else {
            this.zoomOutButton.setImageResource(R.drawable.zoom_minus_pressed_translucent);
        }
    }

    /**
     * Accepts only files whose extension is "kml" in any case. It extracts each Placemark's name
     * and coordinates and adds every favorite whose coordinates are not stored yet, in color 1 and
     * drawn at once. A toast reports success when at least one favorite was added.
     */
    private void importKml(final String path) {

        File file = new File(path);
        String ext = "";
        int dotIndex = file.getName().lastIndexOf('.');

        if (dotIndex > 0) {
            ext = file.getName().substring(dotIndex + 1).toLowerCase();
        }
        if (ext.equals("kml")) {

            try {

                // The list of stored favorites is loaded once before the loop and not updated
                // while importing.
                List<FavoriteItem> storedFavorites = this.dataStore.getFavorites(this.currentMap.type);
                if (storedFavorites == null) {
                    storedFavorites = new ArrayList<FavoriteItem>();
                }
                String kml = IoUtils.readToString(new FileInputStream(file));
                // An empty file ends the import without a toast.
                if (kml == null | !(kml.length() > 0)) {
                    return;
                }

                // Tags are normalised to one spelling so that the later split and indexOf calls
                // find them in any letter case.
                kml = kml.replaceAll("(?i)<Placemark>", "<Placemark>");
                kml = kml.replaceAll("(?i)</Placemark>", "</Placemark>");
                kml = kml.replaceAll("(?i)<name>", "<name>");
                kml = kml.replaceAll("(?i)</name>", "</name>");

                kml = kml.replaceAll("(?i)<coordinates>", "<coordinates>");
                kml = kml.replaceAll("(?i)</coordinates>", "</coordinates>");

                String placemarks[] = kml.split("</Placemark>");

                if (placemarks.length <= 0) {
                    return;
                }

                // split drops the closing tag, so it is appended again. Text before the opening
                // tag is trimmed. The last chunk after the final closing tag has no name or
                // coordinates and fails the check below.
                for (Integer i = 0; i < placemarks.length; i++) {
                    placemarks[i] = placemarks[i] + "</Placemark>";
                    if (placemarks[i].indexOf("<Placemark>") > -1) {
                        placemarks[i] = placemarks[i].substring(placemarks[i].indexOf("<Placemark>"));
                    }
                }

                int counter = 0;
                for (String mark : placemarks) {

                    if (mark.indexOf("<name>") > -1 & mark.indexOf("</name>") > -1
                            & mark.indexOf("<coordinates>") > -1
                            & mark.indexOf("</coordinates>") > -1) {
                        // 13 and 6 are the lengths of "<coordinates>" and "<name>", so the
                        // substrings start right after the opening tags.
                        String coordinates = mark.substring(
                                mark.indexOf("<coordinates>") + 13,
                                mark.indexOf("</coordinates>"));

                        String title = mark.substring(mark.indexOf("<name>") + 6,
                                mark.indexOf("</name>"));

                        final FavoriteItem entry = new FavoriteItem();
                        entry.setCode(this.currentMap.type);
                        // KML writes longitude first. For example, "16.37,48.21,0" gives latitude
                        // 48.21 and longitude 16.37. parseDouble tolerates whitespace around the
                        // numbers.
                        String lonLat[] = coordinates.split(",");

                        LatLong latLong = new LatLong(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0]));

                        boolean exists = false;
                        for (int i = 0; i < storedFavorites.size(); i++) {
                            // Favorites count as duplicates only on exact equality of both
                            // coordinates.
                            if (storedFavorites.get(i).getLatitude() == latLong.getLatitude() && storedFavorites.get(i).getLongitude() == latLong.longitude) {
                                exists = true;
                                break;

                            }

                        }

                        if (!exists) {
                            counter++;
                            if (title.toString().trim().length() > 0) {
                                entry.setTitle(title.toString().trim());
                            } else {
                                DecimalFormat formatter = new DecimalFormat("#.000");
                                entry.setTitle(formatter.format(latLong.latitude).replace(",", ".") + ", "
                                        + formatter.format(latLong.longitude).replace(",", "."));
                            }
                            entry.setLatitude(latLong.latitude);
                            entry.setLongitude(latLong.longitude);

                            // distinct creation times keep imported entries apart
                            Date date = new Date();
                            // Adds counter seconds, so imported entries get distinct creation
                            // times. For example, the third new entry is stamped 3 s later.
                            date.setSeconds(date.getSeconds() + counter);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String created = dateFormat.format(date);

                            entry.setCreated(created);

                            entry.setColor(1);
                            this.dataStore.addFavorite(entry, this.currentMap.type);

                            final Marker favoriteMarker = createFavoriteMarker(entry.getTitle(), latLong, 1);
                            if (favoriteMarker != null) {
                                this.layerManagers.get(0).getLayers().add(favoriteMarker);
                            }

                        }

                    }

                }

                (counter > 0 ? Toast.makeText(this.mActivity,
                        R.string.load_kmz_successful, Toast.LENGTH_LONG) : Toast
                        .makeText(this.mActivity, R.string.load_kmz_failed, Toast.LENGTH_LONG)).show();
            } catch (Exception e) {
                Toast.makeText(this.mActivity,
                        R.string.load_kmz_failed, Toast.LENGTH_LONG).show();
            }

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);

            builder.setTitle(R.string.load_kmz_title).setMessage(R.string.bookmarks_usage_hint).setIcon(R.drawable.smartmaps)
                    .setCancelable(false).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }

            });
            builder.create().show();
        }
    }

    /**
     * Loads the map list. With no maps, it picks one dialog. If the download screen was opened
     * before and nothing is downloading, it offers to exit. An active download or an unzip shows a
     * warning that leads back to the download screen. Otherwise the download screen opens directly
     * and is marked as opened.
     */
    private void checkMapAvailability() {
        try {
            if (this.dataStore == null) {
                this.dataStore = SettingsStore.getInstance(this.baseActivity);
            }

            // A download counts as in progress only when the service is running and has an active
            // download id.
            boolean mapInWork = DownloadService.serviceRunning
                    && DownloadDao.getActiveId(this.baseActivity.getContentResolver()) != -1;
            boolean unzipping = DownloadService.serviceRunning && DownloadService.unzipping;

            ArrayList<Poi> maps = OfflineSearch.loadMaps(getMapDirectory(), this.dataStore,
                    getResources().getConfiguration().locale.getLanguage());
            this.mapList = maps;
            if (maps != null) {
                this.mapCount = maps.size();
            }

            if (this.mapCount == 0) {
                if (this.baseActivity.downloadScreenOpened && !mapInWork) {
                    try {
                        new AlertDialog.Builder(this.baseActivity)
                                .setIcon(getResources().getIdentifier("smartmaps", "drawable", this.baseActivity.getPackageName()))
                                .setTitle(getResources().getString(R.string.dialog_exit))
                                .setMessage(getResources().getString(R.string.dialog_sure))
                                .setPositiveButton(getResources().getString(R.string.dialog_yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Choosing to exit finishes the activity, because
                                                // there is no map to show.
                                                mActivity.finish();
                                            }
                                        }).setCancelable(false)
                                .setNegativeButton(getResources().getString(R.string.dialog_no),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intentLoad = new Intent(baseActivity, DownloadActivity.class);
                                                Bundle b = new Bundle();
                                                b.putInt("key", 1);
                                                intentLoad.putExtras(b);
                                                startActivity(intentLoad);
                                            }
                                        }).show();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (mapInWork) {
                    try {
                        new AlertDialog.Builder(this.baseActivity)
                                .setIcon(getResources().getIdentifier("smartmaps", "drawable", this.baseActivity.getPackageName()))
                                .setTitle(getResources().getString(R.string.warning))
                                .setMessage(getResources().getString(R.string.map_in_work_message)).setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intentLoad = new Intent(baseActivity, DownloadActivity.class);
                                                Bundle b = new Bundle();
                                                b.putInt("key", 1);
                                                intentLoad.putExtras(b);
                                                startActivity(intentLoad);
                                                baseActivity.downloadScreenOpened = false;
                                            }
                                        }).show();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (unzipping) {
                    try {
                        new AlertDialog.Builder(this.baseActivity)
                                .setIcon(getResources().getIdentifier("smartmaps", "drawable", this.baseActivity.getPackageName()))
                                .setTitle(getResources().getString(R.string.warning))
                                .setMessage(getResources().getString(R.string.map_unzipping_message))
                                .setPositiveButton(getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intentLoad = new Intent(baseActivity, DownloadActivity.class);
                                                Bundle b = new Bundle();
                                                b.putInt("key", 1);
                                                intentLoad.putExtras(b);
                                                startActivity(intentLoad);
                                                baseActivity.downloadScreenOpened = false;
                                            }
                                        }).show();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                try {
                    Intent intentLoad = new Intent(this.baseActivity, DownloadActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("key", 1);
                    intentLoad.putExtras(b);
                    startActivity(intentLoad);
                    this.baseActivity.downloadScreenOpened = true;
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the map on every start. The render layer comes first, then the grid and the
     * favorites, the saved-position marker, and last the location overlay. Then preferences for
     * zoom buttons, keep-screen-on, following, night mode and text size are applied, and the last
     * saved view is restored. The progress bar runs throughout, and every failure, errors
     * included, is caught so the bar always stops.
     */
    private void createLayers() {

        checkMapAvailability();


        this.startProgress();
        try {

            if (this.dataStore == null) {
                this.dataStore = SettingsStore.getInstance(this.mActivity);
            }

            this.mapList = OfflineSearch.loadMaps(
                    getMapDirectory(), this.dataStore, getResources().getConfiguration().locale.getLanguage());
            // The list is loaded a second time here. When it is empty, the method stops after
            // clearing only the progress bar.
            this.mapCount = this.mapList.size();

            if (this.mapCount == 0) {
                this.stopProgress();
                return;
            }

            // Both are cleared so the map selection below is made again on every start.
            this.currentMap = null;
            this.renderLayer = null;

            clearLayers();
            purgeTileCache();

            // Remembers the focus map's type so the regions can be reset at the end if a different
            // map becomes current.
            String mapType = "";

            if (focusMap != null) {
                mapType = focusMap.type;
            }

            final Drawable drawable = this.getResources().getDrawable(R.drawable.follow_cursor);
            if (drawable != null) {
                this.followCursorBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
            }
            // Without a cursor bitmap, the location overlay cannot be drawn, so the layers are not
            // built.
            if (this.followCursorBitmap == null) {
                this.stopProgress();
                return;
            }
            this.savedPositionMarker = null;
            if (PermissionUtils.hasLocationPermission(this.baseActivity)) {
                this.locationOverlay = new LocationOverlay(this.baseActivity, this.mapViewPositions.get(0), this.followCursorBitmap,
                        DevPrefs.isGoogleLocation(this.mActivity), DevPrefs.isAndroidLocation(this.mActivity));
                this.locationOverlay.setMinDistance(0);
                this.locationOverlay.setMinTime(0);

                // A stored target of (0, 0) means no target.
                if (this.dataStore.directionLatitude != 0 || this.dataStore.directionLongitude != 0) {

                    if (this.locationOverlay != null) {
                        Location target = new Location("");
                        target.setLatitude(this.dataStore.directionLatitude);
                        target.setLongitude(this.dataStore.directionLongitude);
                        final LatLong geoPoint = new LatLong(this.dataStore.directionLatitude,
                                this.dataStore.directionLongitude);
                        this.locationOverlay.setTargetLocation(target);

                        if (this.dataStore.directionActive) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(this.mActivity);

                            alert.setIcon(getResources().getIdentifier("smartmaps", "drawable", this.mActivity.getPackageName()));
                            alert.setTitle(getResources().getString(R.string.direction));
                            alert.setMessage(getResources().getString(R.string.direction_distance_mode));
                            alert.setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            TextView markerView = new TextView(mActivity);
                                            MarkerUtil.setBackground(markerView, getResources().getDrawable(R.drawable.bluepin));

                                            markerBitmap = MarkerUtil.viewToBitmap(mActivity, markerView);
                                            if (markerBitmap == null) {
                                                return;
                                            }
                                            markerBitmap.incrementRefCount();
                                            destinationMarker = new Marker(geoPoint, markerBitmap, 0, -markerBitmap.getHeight() / 2);
                                            layerManagers.get(0).getLayers().add(destinationMarker);
                                            refreshDirectionViews(true);
                                        }
                                    });

                            alert.setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            dataStore.directionActive = false;
                                            dataStore.setDirectionActive(false);

                                        }
                                    });

                            alert.show();
                        }

                    }

                    final LatLong latLong = new LatLong(this.dataStore.directionLatitude, this.dataStore.directionLongitude);
                    final ImageView imgColor = createColorPickerIcon();
                    // The target also gets a favorite-style marker labelled "Saved position" in
                    // the default color, added once the favorite markers are in place.
                    this.savedPositionMarker = createFavoriteMarker("Saved position", latLong, (int) imgColor.getTag());

                }

                // Seeds the position from the last network location when available, and otherwise
                // from the last GPS fix.
                Location lastNetworkLocation = null;
                if (locationOverlay.isNetworkEnabled()) {
                    lastNetworkLocation = locationOverlay.getLastNetworkLocation();
                    if (lastNetworkLocation != null) {
                        this.currentLatitude = lastNetworkLocation.getLatitude();
                        this.currentLongitude = lastNetworkLocation.getLongitude();

                    }
                }
                if (locationOverlay.isGpsEnabled()) {
                    // a known network position takes precedence over the last GPS fix
                    if (lastNetworkLocation == null) {
                        Location gpsLocation = locationOverlay.getLastGpsLocation();
                        if (gpsLocation != null) {
                            this.currentLatitude = gpsLocation.getLatitude();
                            this.currentLongitude = gpsLocation.getLongitude();
                        }
                    } else {
                        this.currentLatitude = lastNetworkLocation.getLatitude();
                        this.currentLongitude = lastNetworkLocation.getLongitude();
                    }

                }

            }

            if (this.searchButton != null) {
                this.searchButton.setVisibility(View.VISIBLE);
            }

            // RETURN_ALL combines the data from all files. Each map is read from "<type>.map" in
            // the map directory.
            this.mapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
            for (Poi map : this.mapList) {
                MapFile mapFile = new MapFile(getMapFile(map.type + ".map"));
                this.mapDataStore.addMapDataStore(mapFile, false, false);
            }

            if (this.currentMap == null) {
                if (this.dataStore.selectedCountry != null && !TextUtils.isEmpty(this.dataStore.selectedCountry)) {

                    for (Poi map : this.mapList) {
                        // contains matches any stored value that includes the type, and the loop
                        // keeps the last match. When nothing matches, the first map is used.
                        if (this.dataStore.selectedCountry.contains(map.type)) {
                            this.currentMap = map;
                        }
                    }
                    if (this.currentMap == null) {
                        this.currentMap = this.mapList.get(0);
                    }
                } else {
                    this.currentMap = this.mapList.get(0);
                }
            }

            if (this.preferences == null) {
                this.preferences = PreferenceManager.getDefaultSharedPreferences(this.mActivity);
            }

            if (this.preferences.getBoolean("is_world_map", false)) {
                // The world map file is added when its preference is on.
                MapFile mapFile = new MapFile(getMapFile("world1.map"));
                this.mapDataStore.addMapDataStore(mapFile, false, false);
            }

            this.renderLayer = createRenderLayer(this.tileCache, this.mapViewPositions.get(0), this.mapDataStore, getRenderTheme(),
                    false, true);
            // Added before any overlay, so every marker and line is drawn on top of the map.
            this.layerManagers.get(0).getLayers().add(this.renderLayer);

            if (this.preferences.getBoolean("is_grid", false)) {

                // Grid spacing in degrees per zoom level: 90° at zoom 0, narrowing to 1/3600° (one
                // arc second) from zoom 19 on. For example, zoom 12 uses 0.0333°, which is two arc
                // minutes.
                HashMap<Byte, Double> gridLines = new HashMap<>(23);
                gridLines.put((byte) 0, (double) 90);
                gridLines.put((byte) 1, (double) 45);
                gridLines.put((byte) 2, (double) 30);
                gridLines.put((byte) 3, (double) 15);
                gridLines.put((byte) 4, (double) 10);
                gridLines.put((byte) 5, (double) 5);
                gridLines.put((byte) 6, (double) 2);
                gridLines.put((byte) 7, (double) 1);
                gridLines.put((byte) 8, (double) 0.5);
                gridLines.put((byte) 9, 0.3333333333333333);
                gridLines.put((byte) 10, 0.16666666666666666);
                gridLines.put((byte) 11, 0.08333333333333333);
                gridLines.put((byte) 12, 0.03333333333333333);
                gridLines.put((byte) 13, 0.016666666666666666);
                gridLines.put((byte) 14, 0.008333333333333333);
                gridLines.put((byte) 15, 0.005555555555555555);
                gridLines.put((byte) 16, 0.0027777777777777775);
                gridLines.put((byte) 17, 0.0013888888888888887);
                gridLines.put((byte) 18, 0.0005555555555555556);
                gridLines.put((byte) 19, 0.0002777777777777778);
                gridLines.put((byte) 20, 0.0002777777777777778);
                gridLines.put((byte) 21, 0.0002777777777777778);
                gridLines.put((byte) 22, 0.0002777777777777778);


                this.mapView.getLayerManager().getLayers().add(new Grid(AndroidGraphicFactory.INSTANCE, this.mapView.getModel().displayModel, gridLines));
            }

            // The starting view is the known position at zoom 18. Otherwise it is the top city at
            // zoom 11 when exactly one is found, or else the centre of the combined bounding box
            // at zoom 11. A saved last position further down overrides any of these.
            if (this.currentLatitude != 0) {

                final MapPosition mapPosition = new MapPosition(new LatLong(
                        this.currentLatitude, this.currentLongitude), (byte) 18);

                this.mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
            } else {
                ArrayList<Poi> top = OfflineSearch.findTopCity(getMapDirectory(), this.currentMap.type);
                if (top.size() == 1) {
                    final MapPosition mapPosition = new MapPosition(
                            new LatLong(top.get(0).latitude,
                                    top.get(0).longitude), (byte) 11);

                    this.mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
                } else {
                    final MapPosition mapPosition = new MapPosition(
                            this.mapDataStore.boundingBox().getCenterPoint(), (byte) 11);
                    this.mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
                }
            }

            loadFavoriteMarkers();
            if (this.savedPositionMarker != null) {
                this.layerManagers.get(0).getLayers().add(this.savedPositionMarker);
            }

            if (this.downloadRequested == 1) {
                if (this.warningButton != null) {
                    this.warningButton.setVisibility(View.INVISIBLE);
                }
                this.checkMapUpdates();
                this.downloadRequested = 0;
            }

            // add layers to the map; without location permission there is no overlay
            if (this.locationOverlay != null) {
                // Added last, so the location cursor is drawn above the markers.
                this.layerManagers.get(0).getLayers().add(this.locationOverlay);

                this.locationOverlay.startTracking(false);
            }

            // The scale bar shown by createMapViews is hidden once the layers exist.
            this.mapView.getMapScaleBar().setVisible(false);

            if (!this.preferences.getBoolean("is_showzoombuttons", true)) {
                this.zoomInButton.setVisibility(View.INVISIBLE);
                this.zoomOutButton.setVisibility(View.INVISIBLE);

            } else {
                this.zoomInButton.setVisibility(View.VISIBLE);
                this.zoomOutButton.setVisibility(View.VISIBLE);

            }

            // Keeping the screen on sets the window flag and also holds a partial wake lock. The
            // lock is released when the preference is off or in onStop.
            if (this.preferences.getBoolean("is_keepscreenon", true)) {
                this.mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                try {
                    if (this.wakeLock == null) {
                        PowerManager powerManager = (PowerManager) this.mActivity
                                .getSystemService(Context.POWER_SERVICE);

                        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
                        this.wakeLock.acquire();
                    }
                } catch (Exception ignored) {
                }
            } else {
                this.mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                try {
                    if (this.wakeLock != null) {
                        this.wakeLock.release();
                        this.wakeLock = null;
                    }
                } catch (Exception ignored) {
                }
            }

            if (this.preferences.getBoolean("is_center_position", false) && this.locationOverlay != null) {
                this.locationOverlay.setFollowLocation(true);
            }

            if (this.preferences.getBoolean("is_NightMode", false)) {
                this.mapView.getModel().displayModel.setFilter(Filter.INVERT);
            } else {
                this.mapView.getModel().displayModel.setFilter(Filter.NONE);
            }


            // The text size preference is a string such as "1.0". Only a value different from the
            // default scale is applied.
            float textScale = Float.valueOf(this.preferences.getString("settextmapsize_vector", "1.0"));
            if (textScale != DisplayModel.getDefaultUserScaleFactor()) {
                this.renderLayer.setTextScale(textScale);
            }

            // restore last known position
            if (this.dataStore.lastLatitude != 0) {

                LatLong savedLatLong = new LatLong(this.dataStore.lastLatitude,
                        this.dataStore.lastLongitude);
                final MapPosition mapPosition = new MapPosition(savedLatLong,
                        (byte) this.dataStore.lastMapZoom);
                this.mapViewPositions.get(0).setMapPosition(mapPosition);
            }

            // reset map regions when another map became current
            if (mapType.length() > 0
                    && (this.currentMap.type != null && !this.currentMap.type.equals(
                    mapType))) {
                this.countryMap = null;
                this.regionMap = null;
                this.placeMap = null;

            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } catch (OutOfMemoryError e3) {
            e3.printStackTrace();
        } catch (AssertionError e4) {
            e4.printStackTrace();
        } catch (Throwable e5) {
            e5.printStackTrace();
        }
        this.stopProgress();

    }

    /**
     * Wraps the tile renderer so that a long press on the map opens the long-press menu and a tap
     * adds a measurement point. Both handlers return true, which ends the dispatch of that event
     * at this layer.
     */
    private TileRendererLayer createRenderLayer(TileCache tileCache, MapViewPosition mapViewPosition,
                                                MultiMapDataStore mapDataStore, XmlRenderTheme renderTheme,
                                                boolean isTransparent, boolean renderLabels) {
        TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore, mapViewPosition,
                isTransparent, renderLabels, false, AndroidGraphicFactory.INSTANCE) {
            @Override
            public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                showLongPressMenu(tapLatLong, layerXY, tapXY);
                return true;
            }

            @Override
            public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                addMeasurePoint(tapLatLong);
                return true;
            }
        };
        tileRendererLayer.setXmlRenderTheme(renderTheme);
        return tileRendererLayer;
    }

    /**
     * Confirms that the track exists by querying its name. Only then does it adopt the id, reset
     * segmentId, observe the track's segments and draw them. A missing track leaves the current
     * track state unchanged.
     */
    private void loadTrack(long trackId) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = this.mActivity.getContentResolver();
            cursor = contentResolver.query(ContentUris.withAppendedId(SegmentsContract.Tracks.CONTENT_URI, trackId), new String[]{"name"},
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                this.trackId = trackId;
                this.segmentId = -1;

                contentResolver.unregisterContentObserver(this.trackSegmentsObserver);
                contentResolver.registerContentObserver(
                        Uri.withAppendedPath(SegmentsContract.Tracks.CONTENT_URI, trackId + "/segments"), false,
                        this.trackSegmentsObserver);

                refreshTrackSegments();
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Shares the last location as text with a map link. Failures are swallowed.
     */
    public void sharePosition(View v) {
        try {
            String subject = getResources().getString(R.string.SendSimpleEmail);

            String text = buildShareText();

            shareText(subject, text);
        } catch (Exception ignored) {
        }

    }

    /**
     * With the favorites preference on, it first removes every Marker layer, including search,
     * measurement and direction pins, and then adds one marker per favorite of the current map.
     * With the preference off, nothing changes.
     */
    public void loadFavoriteMarkers() {
        final boolean showFavoritesList = PreferenceManager.getDefaultSharedPreferences(this.mActivity).getBoolean("is_showfavorites", true);
        if (showFavoritesList) {
            for (final Object layer : this.layerManagers.get(0).getLayers()) {
                if (layer instanceof Marker) {
                    Marker marker = (Marker) layer;
                    this.layerManagers.get(0).getLayers().remove(marker);
                }
            }

            List<FavoriteItem> allFavorites = this.dataStore.getFavorites(this.currentMap.type);
            if (allFavorites != null && allFavorites.size() > 0) {
                for (int i = 0; i < allFavorites.size(); i++) {
                    int color = allFavorites.get(i).getColor();
                    // A stored color of 0 draws as index 1, blue.
                    if (color == 0) {
                        color = 1;
                    }
                    // colors stored as drawable resource ids are mapped to the 1..8 color index
                    if (color > 8) {
                        // Each of the eight listed values maps to one index in the order shown.
                        // Any other value above 8 passes through, and createFavoriteMarker draws
                        // it blue.
                        if (color == 2130837723) {
                            color = 1;
                        }
                        if (color == 2130837725) {
                            color = 2;
                        }

                        if (color == 2130837727) {
                            color = 3;
                        }

                        if (color == 2130837729) {
                            color = 4;
                        }

                        if (color == 2130837731) {
                            color = 5;
                        }
                        if (color == 2130837733) {
                            color = 6;
                        }

                        if (color == 2130837735) {
                            color = 7;
                        }

                        if (color == 2130837737) {
                            color = 8;
                        }

                    }
                    LatLong latLong = new LatLong(allFavorites.get(i).getLatitude(), allFavorites.get(i).getLongitude());
                    Marker favoriteMarker = this.createFavoriteMarker(allFavorites.get(i).getTitle(), latLong, color);
                    if (favoriteMarker != null) {
                        this.layerManagers.get(0).getLayers().add(favoriteMarker);
                    }
                }
            }
        }
    }

    /**
     * colorIndex is the index from createColorPickerIcon: 1 blue, 2 brown, 3 green, 4 orange, 5
     * pink, 6 purple, 7 red, 8 yellow. Any other value draws blue. Returns null when the view
     * cannot be turned into a bitmap.
     */
    private Marker createFavoriteMarker(final String title, final LatLong latLong, int colorIndex) {
        final TextView markerView = new TextView(this.mActivity);

        int color = R.drawable.fav_blue;
        switch (colorIndex) {
            case 1:
                color = R.drawable.fav_blue;
                break;
            case 2:
                color = R.drawable.fav_brown;
                break;
            case 3:
                color = R.drawable.fav_green;
                break;
            case 4:
                color = R.drawable.fav_orange;
                break;
            case 5:
                color = R.drawable.fav_pink;
                break;
            case 6:
                color = R.drawable.fav_purple;
                break;
            case 7:
                color = R.drawable.fav_red;
                break;
            case 8:
                color = R.drawable.fav_yellow;
                break;
            default:
                color = R.drawable.fav_blue;
                break;

        }

        MarkerUtil.setBackground(markerView, getResources().getDrawable(color));
        this.markerBitmap = MarkerUtil.viewToBitmap(this.mActivity, markerView);
        if (this.markerBitmap == null) {
            return null;
        }
        this.markerBitmap.incrementRefCount();
        // The bottom of the bitmap sits on the point. A tap inside looks up the favorite stored at
        // exactly these coordinates and opens a dialog with its distance, editable title and
        // color. From there it can be saved, shared or deleted.
        return new Marker(latLong, this.markerBitmap, 0, -this.markerBitmap.getHeight() / 2) {
            @Override
            public boolean onLongPress(
                    LatLong tapLatLong,
                    org.mapsforge.core.model.Point layerXY,
                    org.mapsforge.core.model.Point tapXY) {

                if (contains(layerXY, tapXY)) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point layerXY,
                                 org.mapsforge.core.model.Point tapXY) {
                if (contains(layerXY, tapXY)) {

                    List<FavoriteItem> currentFavorites = dataStore.getFavorites(currentMap.type);
                    // find the favorite at this marker
                    if (currentFavorites != null && currentFavorites.size() > 0) {

                        for (int i = 0; i < currentFavorites.size(); i++) {

                            // Both fields are set on every pass, so after the match they refer to
                            // this favorite. The dialog buttons read them later.
                            selectedFavorite = currentFavorites.get(i);
                            selectedMarker = this;
                            if (!(this.getLatLong().latitude == selectedFavorite.getLatitude() && this
                                    .getLatLong().longitude == selectedFavorite.getLongitude())) {
                                // not this one
                                continue;
                            }

                            String text = "";

                            if (lastLocation != null) {
                                DecimalFormat formatter = new DecimalFormat("#.##");
                                // Distance in metres from the last location, with up to two
                                // decimals. It is left out while the location is unknown.
                                String distanceDescription = formatter.format(OfflineSearch.distanceMeters(
                                        lastLocation.getLatitude(),
                                        lastLocation.getLongitude(),
                                        this.getLatLong().latitude,
                                        this.getLatLong().longitude)) + " " + getResources().getString(R.string.l_meter_value);

                                text = selectedFavorite.getTitle()
                                        + " (" + distanceDescription
                                        + "). <br>" + getResources().getString(R.string.mp_added) + selectedFavorite.getCreated()
                                        + "</br>";

                            } else {
                                text = selectedFavorite.getTitle()
                                        + " <br>" + getResources().getString(R.string.mp_added) + selectedFavorite.getCreated()
                                        + "</br>";
                            }

                            final ImageView imgColor = createColorPickerIcon();
                            // A stored color of 0 keeps the picker's default blue and tag 1.
                            if (selectedFavorite.getColor() != 0) {
                                int color = R.drawable.fav_blue;
                                switch (selectedFavorite.getColor()) {
                                    case 1:
                                        color = R.drawable.fav_blue;
                                        break;
                                    case 2:
                                        color = R.drawable.fav_brown;
                                        break;
                                    case 3:
                                        color = R.drawable.fav_green;
                                        break;
                                    case 4:
                                        color = R.drawable.fav_orange;
                                        break;
                                    case 5:
                                        color = R.drawable.fav_pink;
                                        break;
                                    case 6:
                                        color = R.drawable.fav_purple;
                                        break;
                                    case 7:
                                        color = R.drawable.fav_red;
                                        break;
                                    case 8:
                                        color = R.drawable.fav_yellow;
                                        break;
                                    default:
                                        color = R.drawable.fav_blue;
                                        break;

                                }
                                imgColor.setImageResource(color);
                                imgColor.setTag(selectedFavorite.getColor());
                            }

                            final EditText commentText = new EditText(mActivity);
                            // set text
                            final LatLong favoriteLatLong = new LatLong(selectedFavorite.getLatitude(), selectedFavorite.getLongitude());

                            LinearLayout linearLayout = new LinearLayout(mActivity);
                            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                            EditText colorLabel = new EditText(mActivity);

                            colorLabel.setText(getResources().getString(R.string.fv_color) + "  ");
                            colorLabel.setFocusable(false);

                            EditText createdLabel = new EditText(mActivity);

                            createdLabel.setText(getResources().getString(R.string.mp_added) + " "
                                    + selectedFavorite.getCreated());
                            createdLabel.setFocusable(false);

                            linearLayout.addView(colorLabel);
                            linearLayout.addView(imgColor);

                            commentText.setHint(getResources().getString(R.string.mp_addcomment));
                            commentText.setText(selectedFavorite.getTitle());

                            final LinearLayout layoutVertical = new LinearLayout(mActivity);
                            layoutVertical.setOrientation(LinearLayout.VERTICAL);
                            layoutVertical.setPadding(10, 10, 10, 10);
                            layoutVertical.addView(linearLayout);
                            layoutVertical.addView(commentText);
                            layoutVertical.addView(createdLabel);

                            Builder messageBuilder = new Builder(mActivity);
                            messageBuilder
                                    .setIcon(mActivity.getResources().getIdentifier("smartmaps",
                                            "drawable", mActivity.getPackageName()));
                            messageBuilder.setTitle(getResources().getString(R.string.mp_favorites));
                            // The message text holds <br> tags, so it is parsed as HTML.
                            messageBuilder.setMessage(Html.fromHtml(text));

                            messageBuilder.setView(layoutVertical);

                            messageBuilder.setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                            // Saving replaces this marker. The old one is removed,
                                            // the favorite is replaced in the store with a new
                                            // creation time, and a marker in the chosen color is
                                            // added.
                                            layerManagers.get(0).getLayers().remove(selectedMarker);

                                            final FavoriteItem entry = new FavoriteItem();
                                            entry.setCode(currentMap.type);

                                            if (commentText.getText().toString().trim().length() > 0) {
                                                entry.setTitle(commentText.getText().toString().trim());
                                            } else {
                                                DecimalFormat formatter = new DecimalFormat("#.000");
                                                entry.setTitle(formatter.format(favoriteLatLong.latitude).replace(",", ".") + ", "
                                                        + formatter.format(favoriteLatLong.longitude).replace(",", "."));
                                            }
                                            entry.setLatitude(favoriteLatLong.latitude);
                                            entry.setLongitude(favoriteLatLong.longitude);

                                            Date date = new Date();
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            String created = dateFormat.format(date);

                                            entry.setCreated(created);
                                            entry.setColor((int) imgColor.getTag());

                                            dataStore.replaceFavorite(entry, selectedFavorite, currentMap.type);
                                            Marker favoriteMarker = createFavoriteMarker(entry.getTitle(), favoriteLatLong, (int) imgColor.getTag());
                                            if (favoriteMarker != null) {
                                                layerManagers.get(0).getLayers().add(favoriteMarker);
                                            }

                                        }
                                    });

                            messageBuilder.setNeutralButton(getResources().getString(R.string.share),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // Shares the favorite's coordinates with six decimals
                                            // and dot separators.
                                            DecimalFormat formatter = new DecimalFormat("#.######");

                                            String lat = formatter.format(selectedFavorite.getLatitude()).replace(",", ".");
                                            String lng = formatter.format(selectedFavorite.getLongitude()).replace(",", ".");

                                            String coordinatesGoogle = lat + "," + lng + ". " + getResources().getString(R.string.sendBy) + " " + getResources().getString(R.string.app_name);

                                            String coordinatesShareText = getResources().getString(R.string.bookmark_share_sms) + " "
                                                    + selectedFavorite.getTitle()
                                                    + ". " + getResources().getString(R.string.bookmark_share_coordinates) + coordinatesGoogle;

                                            shareText(getResources().getString(R.string.bookmark_share_sms), coordinatesShareText);

                                        }
                                    });

                            messageBuilder.setNegativeButton(getResources().getString(R.string.mp_Delete),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // Remove favorite marker
                                            for (LayerManager layerManager : ImprovedMapFragment.this.layerManagers) {
                                                for (Layer layer : layerManager.getLayers()) {
                                                    if (layer instanceof Marker) {
                                                        if (layer.getPosition().latitude == selectedFavorite.getLatitude() && layer.getPosition().longitude == selectedFavorite.getLongitude()) {
                                                            layerManager.getLayers().remove(layer);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            dataStore.removeFavorite(selectedFavorite, currentMap.type);
                                        }
                                    });

                            messageBuilder.show();
                            return false;
                        }
                        return false;
                    }
                }
                return false;
            }

        };
    }

    /**
     * Formats the last location with up to six decimals and dot separators, and links to it on
     * openstreetmap.org at zoom 18. For example, latitude 48.2081743 becomes "48.208174".
     * lastLocation must be non-null.
     */
    private String buildShareText() {

        String ourLocation = getResources().getString(R.string.GetLocation1);
        String sendBy = getResources().getString(R.string.sendBy);
        String appName = getResources().getString(R.string.app_name);
        String latitudeLabel = getResources().getString(R.string.gpsinfo_Latitude);
        String longitudeLabel = getResources().getString(R.string.gpsinfo_Longitude);

        DecimalFormat formatter = new DecimalFormat("#.######");

        String lat = formatter.format(this.lastLocation.getLatitude()).replace(",", ".");
        String lng = formatter.format(this.lastLocation.getLongitude()).replace(",", ".");

        return ourLocation + " \n\n"
                + latitudeLabel + " " + lat + "\n\n " +
                longitudeLabel + " " + lng + "\n\n "
                + "http://www.openstreetmap.org/?mlat=" + lat + "&mlon=" + lng + "#map=18/" + lat + "/" + lng
                + "\n\n "
                + sendBy + " " + appName;
    }

    /**
     * Offers the app's settings screen, where location permission can be granted. The exit button
     * only closes the dialog.
     */
    private void showLocationSettingsDialog() {
        try {

            // Define the message to display

            String alertHeader = this.getResources().getString(R.string.location_services_disabled_header)
                    + ". "
                    + this.getResources().getString(R.string.location_services_disabled_message);

            final String packageName = this.baseActivity.getPackageName();

            new Builder(this.mActivity).setIcon(R.drawable.smartmaps)
                    .setTitle(R.string.onboarding_storage_permissions_title)
                    .setMessage(alertHeader)
                    .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", packageName, null);
                            intent.setData(uri);
                            startActivityForResult(intent, settingsRequestCode);

                        }
                    })
                    .setNegativeButton(R.string.dialog_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).setCancelable(false).show();

        } catch (Exception ignored) {
        }
    }

    /**
     * On a worker thread, it fetches the product list as a JSON array of {pid, filename, v}
     * objects. Each product's version is compared with the local entry keyed by the lower-cased
     * filename plus ".zip". The first newer product makes the main-thread handler show the warning
     * button. For example, remote v 2.1 against local 2.0 counts as an update.
     */
    private void checkMapUpdates() {
        if (NetworkUtils.hasNetworkConnection(this.mActivity)) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {

                    // retrieve json list
                    String response = SoapClient.postSoap(getResources().getString(
                            R.string.parameter_list_json_request));
                    boolean updateFound = false;
                    // check for update
                    if (dataStore.mapsJson != null && response != null) {
                        try {
                            JSONArray products = new JSONArray(response);

                            for (int i = 0; i < products.length(); i++) {

                                JSONObject productJson = products.getJSONObject(i);
                                SmartMapsProduct product = new SmartMapsProduct();
                                product.productId = productJson.getString("pid");
                                product.filename = productJson.getString("filename");
                                product.version = (float) productJson.getDouble("v");

                                JSONObject localMap = dataStore.mapsJson
                                        .optJSONObject(product.filename.toLowerCase(Locale.US) + ".zip");
                                if (localMap != null) {
                                    float localVersion = (float) localMap.getDouble("v");
                                    if (localVersion < product.version) {
                                        updateFound = true;
                                        break;
                                    }
                                }
                            }

                            if (updateFound) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (warningButton != null) {
                                            warningButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
            worker.start();
        }
    }

    /**
     * Builds the state runnable and both content observers. Their handlers are created here, on
     * the thread that runs onAttach, so onChange runs on that thread's looper. Changes flagged as
     * self changes are only logged.
     */
    private void initObservers() {
        this.trackStateRunnable = new Runnable() {
            @Override
            public void run() {
                if (trackRecorder.getLoggingState() == 1) {
                    trackState = 1;
                }
            }
        };

        this.trackSegmentsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (!selfChange) {
                    refreshTrackSegments();
                } else {
                    Log.w(LOG_TAG, "mTrackSegmentsObserver skipping change on " + segmentId);
                }
            }
        };

        this.waypointsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Waypoint changes redraw only while a segment overlay exists.
                if (!selfChange) {
                    if (segmentTask != null) {
                        refreshTrackSegments();
                    } else {
                        Log.e(LOG_TAG, "Error the last segment changed but it is not on screen! " + segmentId);
                    }
                } else {
                    Log.w(LOG_TAG, "mSegmentWaypointsObserver skipping change on " + segmentId);
                }
            }
        };
    }

    /**
     * commit writes synchronously, so the id is stored before onPause returns.
     */
    protected void saveTrackId(long trackId) {
        try {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putLong("track", trackId);
            editor.commit();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error save INSTANCE_TRACK " + ex);
        }
    }

    /**
     * Reloads the saved track only when it is still the newest track, that is, when it equals the
     * highest _id. An older saved id is left loaded in trackId but not drawn.
     */
    protected void restoreTrack() {
        try {
            if (this.preferences != null) {
                this.trackId = this.preferences.getLong("track", -1);
            }

            if (this.trackId >= 0) {
                long last = queryLastTrackId();
                if (this.trackId == last) {
                    loadTrack(this.trackId);
                }

            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error load INSTANCE_TRACK " + ex);
        }
    }

    /**
     * Asks the tracks provider for max(_id) and reads it as an int. Returns -1 when the query
     * fails or returns no row.
     */
    private long queryLastTrackId() {
        long id = -1;
        Cursor cursor = null;
        try {
            ContentResolver resolver = this.mActivity.getContentResolver();

            cursor = resolver.query(SegmentsContract.Tracks.CONTENT_URI, new String[]{
                    "max(_id)",
                    "name"}, null, null, null);

            if (cursor != null && cursor.moveToLast()) {
                id = cursor.getInt(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    private void initTrackState() {
        restoreTrack();
    }

    /**
     * Passes the current track id to the track list. The chosen track returns under request code
     * 2.
     */
    private void openTrackList() {
        final Intent trackList = new Intent(this.mActivity, TrackList.class);
        trackList.putExtra("_id", this.trackId);
        startActivityForResult(trackList, 2);
    }

    /**
     * Draws only when a track is known and the state is not idle.
     */
    private void refreshTrackSegments() {
        if (trackId >= 0 && trackState != 0) {
            loadTrackSegments();
        }
    }

    /**
     * Builds one TrackSegmentOverlay per segment of trackId. addMarker(1) is called for the first
     * segment and addMarker(2) for the last, so a single segment gets both. Afterwards segmentTask
     * and segmentId refer to the last segment, and the waypoints observer follows that segment
     * only. With no segments, segmentId keeps its previous value.
     */
    private void loadTrackSegments() {
        Cursor cursor = null;
        // Cleared so that the waypoints observer skips refreshes until a segment has loaded.
        this.segmentTask = null;

        ContentResolver resolver = this.mActivity.getContentResolver();

        try {
            Uri uri = Uri.withAppendedPath(SegmentsContract.Tracks.CONTENT_URI, trackId + "/segments");

            cursor = resolver.query(uri, new String[]{"_id"}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    Uri segmentUri = ContentUris.withAppendedId(uri, id);

                    // Each segment overlay gets the layer managers, screen density, handler, track
                    // state, map view and location overlay, and draws itself on load.
                    TrackSegmentOverlay segment = new TrackSegmentOverlay(this.mActivity, segmentUri,
                            this.dataStore,
                            this.layerManagers, this.getResources().getDisplayMetrics().density, this.mHandler,
                            trackState,
                            this.mapView,
                            this.locationOverlay);
                    segment.load();

                    this.segmentTask = segment;
                    if (cursor.isFirst()) {
                        segment.addMarker(1);
                    }
                    if (cursor.isLast()) {
                        segment.addMarker(2);
                    }
                    this.segmentId = id;
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Re-points the waypoints observer at the last segment. Earlier segments are no longer
        // observed.
        Uri uri = Uri.withAppendedPath(SegmentsContract.Tracks.CONTENT_URI,
                this.trackId + "/segments/" + segmentId + "/waypoints");

        resolver.unregisterContentObserver(this.waypointsObserver);
        resolver.registerContentObserver(uri, false, this.waypointsObserver);
    }

    /**
     * Implemented by the hosting activity, as onAttach enforces. The search button calls it to
     * hand over the current map and positions and to open the map options.
     */
    public interface MapFragmentListener {
        void updateMapMenu();

        void setSelectedMap(Poi currentMap);

        void setMapPositions(ArrayList<MapViewPosition> mapViewPositions);

        void refreshFavorites();

        void showMapOptions();
    }

}
