/*
 * Hosts the map screen and routes between its fragments. onCreate readies the mapsforge graphic
 * factory, reuses a restored ImprovedMapFragment or adds one, and creates a banner unless ads are
 * off; the banner then follows resume, pause and destroy. showMapOptions stacks a SearchFragment
 * over the hidden map and onSearchDismissed pops it again, leaving searchFragment null whenever no
 * search is shown. Callbacks from the search, the overlay and the map are forwarded to mapFragment
 * or searchFragment. startPurchase uses its own billing helper and stores the ad removal in
 * SettingsStore.
 */
package org.prirerel.smartmapsoffline.maps;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.MapViewPosition;
import org.prirerel.billing.IabHelper;
import org.prirerel.billing.IabResult;
import org.prirerel.billing.Purchase;
import org.prirerel.smartmapsoffline.Poi;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.listeners.download.DownloadListener;
import org.prirerel.smartmapsoffline.location.LocationOverlay;
import org.prirerel.view.BannerView;

/**
 * Host of the map screen: holds ImprovedMapFragment, shows the search fragment over it, and passes
 * location callbacks, permission results and search selections on to the map.
 */
public class BaseActivity extends AppCompatActivity implements ImprovedMapFragment.MapFragmentListener,
        LocationOverlay.LocationOverlayListener, OnMapListener, SearchFragment.SearchFragmentListener,
        PoiFragment.SearchFragmentListener, AddressFragment.AddressFragmentListener,
        HistorySearchFragment.HistorySearchListener, DownloadListener {

    /**
     * Non-null after onCreate, either restored by the fragment manager or newly added.
     */
    public ImprovedMapFragment mapFragment;
    /**
     * Null unless the search is showing; the forwarding callbacks check it first.
     */
    public SearchFragment searchFragment;
    /**
     * Null when ads were disabled at creation time.
     */
    public BannerView bannerView;
    /**
     * Set once the map screen has sent the user to the downloads because no map was installed.
     */
    public boolean downloadScreenOpened = false;
    /**
     * The map shown and the map positions, handed over by the map's search button for the search.
     */
    public Poi currentMap;
    public ArrayList<MapViewPosition> mapPositions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so fragments restored there can build map views with the
        // factory ready.
        AndroidGraphicFactory.createInstance(getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the map fragment,
        // and adding another would stack two maps.
        mapFragment = (ImprovedMapFragment) fragmentManager.findFragmentById(R.id.content_frame);
        if (mapFragment == null) {
            mapFragment = new ImprovedMapFragment();
            fragmentManager.beginTransaction().add(R.id.content_frame, mapFragment).commit();
        }

        // adsDisabled is read only here, so a purchase removes the banner only at the next
        // creation.
        if (!SettingsStore.getInstance(this).adsDisabled) {
            bannerView = new BannerView(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (bannerView != null) {
            // Deferred to onPostCreate, after onStart, when the fragment added in onCreate has
            // been started.
            mapFragment.setAdView(bannerView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerView != null) {
            bannerView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (bannerView != null) {
            bannerView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (bannerView != null) {
            bannerView.destroyAds();
        }
        super.onDestroy();
    }

    /**
     * The map asks for location permission through the activity, so the result is passed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // map fragment

    @Override
    public void updateMapMenu() {
        if (searchFragment != null) {
            // Runs pending transactions first, so a search fragment committed just before is
            // attached when its methods run.
            getSupportFragmentManager().executePendingTransactions();
            searchFragment.refreshPoiSearch();
            searchFragment.focusStreetSearch();
        }
    }

    @Override
    public void setSelectedMap(Poi currentMap) {
        this.currentMap = currentMap;
    }

    @Override
    public void setMapPositions(ArrayList<MapViewPosition> mapViewPositions) {
        mapPositions = mapViewPositions;
    }

    @Override
    public void refreshFavorites() {
        if (searchFragment != null) {
            searchFragment.refreshHistory();
        }
    }

    /**
     * Shows the search over the hidden map; BACK or a chosen place brings the map back.
     */
    @Override
    public void showMapOptions() {
        // A new fragment for each opening; the reference is kept for the callbacks below.
        searchFragment = new SearchFragment();
        // The hide and the add share one back-stack entry, so BACK undoes both and the map shows
        // again.
        getSupportFragmentManager().beginTransaction().hide(mapFragment)
                .add(R.id.content_frame, searchFragment, SearchFragment.FRAGMENT_TAG).addToBackStack(null).commit();
    }

    // search

    @Override
    public void onSearchDismissed() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, which also brings the hidden
        // map back.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        searchFragment = null;
    }

    @Override
    public void onHistoryPageSelected() {
        if (searchFragment != null) {
            searchFragment.refreshHistory();
        }
    }

    @Override
    public void selectPlace(String name, double lon, double lat) {
        // Called with lon before lat, but the map takes lat before lon.
        mapFragment.showSearchMarker(name, lat, lon);
    }

    @Override
    public void selectPlaces(Poi poi, Poi city, Poi street, Poi building) {
        mapFragment.setSelectedMaps(poi, city, street, building);
    }

    /**
     * The street search's "to map" button.
     */
    @Override
    public void onDownloadFinished() {
        if (searchFragment != null) {
            searchFragment.updateStreetSearch();
        }
    }

    /**
     * The street search's "clear" button.
     */
    @Override
    public void onDownloadStarted() {
        if (searchFragment != null) {
            searchFragment.resetStreetSearch();
        }
    }

    /**
     * The search reads <name>.map and <name>.smdb from the maps folder of the map screen.
     */
    public File getSearchDataDir() {
        // Returns the same directory as getMapsFolder.
        return mapFragment.getMapDirectory();
    }

    public File getMapsFolder() {
        return mapFragment.getMapDirectory();
    }

    public File getMapFile(String fileName) {
        return mapFragment.getMapFile(fileName);
    }

    // location overlay

    @Override
    public void onLocationChanged(Location location) {
        mapFragment.onLocationChanged(location);
    }

    @Override
    public void onProviderEnabled(String provider) {
        mapFragment.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        mapFragment.onProviderDisabled(provider);
    }

    @Override
    public void onFallbackChanged(boolean usingFallback) {
        mapFragment.refreshInfoButtonState();
    }

    @Override
    public void onSatellitesUpdated() {
        mapFragment.refreshOverlays();
    }

    @Override
    public void onGpsEnabledChanged() {
        mapFragment.refreshInfoButtonState();
    }

    /**
     * Buys the removal of the ads (its SKU is the app's package) through billing. A completed
     * purchase switches the ads off.
     */
    public void startPurchase() {
        // Each purchase uses its own helper, which is disposed both when setup fails and once the
        // purchase result arrives.
        final IabHelper helper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    helper.dispose();
                    return;
                }
                helper.launchPurchaseFlow(getPackageName(), new IabHelper.PurchaseListener() {
                    @Override
                    public void onPurchaseResult(IabResult result, Purchase info) {
                        // Disposed before the result is handled, since the helper is not used
                        // again.
                        helper.dispose();
                        if (result.isSuccess()) {
                            SettingsStore settings = SettingsStore.getInstance(BaseActivity.this);
                            settings.adsDisabled = true;
                            // Persisted, but the current banner stays until the activity is
                            // created again.
                            settings.saveAdsDisabled();
                        }
                    }
                });
            }
        });
    }
}
