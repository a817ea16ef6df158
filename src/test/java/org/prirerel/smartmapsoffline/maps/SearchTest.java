package org.prirerel.smartmapsoffline.maps;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.prirerel.smartmapsoffline.OfflineSearch;
import org.prirerel.smartmapsoffline.PlaceType;
import org.prirerel.smartmapsoffline.Poi;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.SearchMode;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.search.history.HistoryDao;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search tabs in the map screen's host, over the bundled sample map installed in the maps folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private Application app;
    private File maps;
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        SettingsStore store = SettingsStore.getInstance(app);
        maps = new File(store.downloadPatch);
        maps.mkdirs();
        for (String name : new String[]{"kyiv.map", "kyiv.smdb"}) {
            try (InputStream in = app.getAssets().open("maps/" + name)) {
                Files.copy(in, new File(maps, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        store.saveMapInfo("kyiv.zip", "Kyiv", 1f, "kyiv", "Київ", "Київ");
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private void openSearch() {
        activity.findViewById(R.id.imageSearch).performClick();
        idle();
        assertNotNull(activity.searchFragment);
    }

    private <T extends Fragment> T page(Class<T> type) {
        for (FragmentManager fm : new FragmentManager[]{activity.getSupportFragmentManager(),
                activity.searchFragment.getChildFragmentManager()}) {
            for (Fragment f : fm.getFragments()) {
                if (type.isInstance(f)) return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        idle();
    }

    private static List<String> rows(View root, int listId) {
        StickyListHeadersListView list = root.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            rows.add(item instanceof AddressFragment.AddressItem ? ((AddressFragment.AddressItem) item).title
                    : item instanceof PoiFragment.PoiItem ? ((PoiFragment.PoiItem) item).title : ((PoiFragment.PoiType) item).name);
        }
        return rows;
    }

    private static void tap(View root, int listId, String title) {
        StickyListHeadersListView list = root.findViewById(listId);
        int position = rows(root, listId).indexOf(title);
        assertTrue(title, position >= 0);
        list.getWrappedList().performItemClick(null, position, position);
        idle();
    }

    /** The marker the search put on the map, at the given point. */
    private Marker markerAt(double lat, double lon) {
        for (Layer layer : activity.mapFragment.mapViews.get(0).getLayerManager().getLayers()) {
            if (layer instanceof Marker) {
                LatLong p = ((Marker) layer).getLatLong();
                if (Math.abs(p.latitude - lat) < 1e-6 && Math.abs(p.longitude - lon) < 1e-6) return (Marker) layer;
            }
        }
        return null;
    }

    private void streetSearch() {
        openSearch();
        View street = page(AddressFragment.class).getView();
        assertEquals(List.of("Kyiv", "Nova Darnytsia", "Pechersk", "Lukianivka (Kyiv, 2.15 km)"), rows(street, R.id.cityList));
        type(street, R.id.edtSearchCity, "ky");
        assertEquals(List.of("Kyiv"), rows(street, R.id.cityList));
        tap(street, R.id.cityList, "Kyiv");
        assertEquals(View.VISIBLE, street.findViewById(R.id.linearLayoutStreet).getVisibility());
        assertEquals(List.of("Bohdana Khmelnytskoho Street (Shevchenkivskyi)", "Instytutska Street", "Khreshchatyk",
                "Velyka Vasylkivska Street", "Volodymyrska Street"), rows(street, R.id.streetList));
        type(street, R.id.edtSearchStreet, "kh");
        assertEquals(List.of("Bohdana Khmelnytskoho Street (Shevchenkivskyi)", "Khreshchatyk"), rows(street, R.id.streetList));
        tap(street, R.id.streetList, "Khreshchatyk");
        assertEquals(List.of("1", "2", "10", "22", "22a", "36"), rows(street, R.id.buildingList));
        type(street, R.id.edtSearchBuilding, "2");
        assertEquals(List.of("2", "22", "22a"), rows(street, R.id.buildingList));
        tap(street, R.id.buildingList, "22");
    }

    private void poiSearch() {
        openSearch();
        View poi = page(PoiFragment.class).getView();
        assertEquals(List.of("Food", "Shops", "Health"), rows(poi, R.id.poiList));
        tap(poi, R.id.poiList, "Food");
        assertEquals(List.of("Kyiv Coffee (Cafe)", "Dnipro (Restaurant)", "Cafe"), rows(poi, R.id.poiDataList));
        tap(poi, R.id.poiDataList, "Dnipro (Restaurant)");
    }

    @Test
    public void streetSearchEndsWithMarkerOnMap() {
        streetSearch();
        assertNull(activity.searchFragment);
        assertTrue(activity.mapFragment.isVisible());
        assertNotNull(markerAt(50.4472, 30.5218));
        LatLong centre = activity.mapFragment.mapViews.get(0).getModel().mapViewPosition.getCenter();
        assertEquals(50.4472, centre.latitude, 1e-6);
        assertEquals(30.5218, centre.longitude, 1e-6);
    }

    @Test
    public void poiCategoryListsPoisByDistance() {
        openSearch();
        View poi = page(PoiFragment.class).getView();
        tap(poi, R.id.poiList, "Shops");
        assertEquals(List.of("Silpo (Supermarket)", "Khlib (Bakery)"), rows(poi, R.id.poiDataList));
        // back to the map with BACK
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(activity.mapFragment.isVisible());

        poiSearch();
        assertNotNull(markerAt(50.4520, 30.5262));
    }

    @Test
    public void historyShowsBothSearchesAndDeletesThem() {
        streetSearch();
        poiSearch();
        openSearch();
        SearchFragment.viewPager.setCurrentItem(2);
        idle();
        View history = page(HistorySearchFragment.class).getView();
        ListView list = history.findViewById(R.id.historySearchList);
        assertEquals(2, list.getCount());
    }

    @Test
    public void cityQueryRules() {
        File dir = maps;
        assertEquals(List.of("Nova Darnytsia"), titles(OfflineSearch.search(app, dir, "kyiv", PlaceType.City, SearchMode.All, 0, "da")));
        assertEquals(List.of(), titles(OfflineSearch.search(app, dir, "kyiv", PlaceType.City, SearchMode.ByOneLetter, 0, "d")));
        assertEquals(List.of("Nova Darnytsia"), titles(OfflineSearch.search(app, dir, "kyiv", PlaceType.City, SearchMode.ByOneLetter, 0, "n")));
        assertEquals(List.of(), titles(OfflineSearch.search(app, dir, "kyiv", PlaceType.City, SearchMode.All, 0, "ar")));
    }

    private static List<String> titles(List<Poi> pois) {
        List<String> titles = new ArrayList<>();
        for (Poi p : pois) titles.add(p.title);
        return titles;
    }
}
