/*
 * Drives the search screen end to end under Robolectric. Each test taps the map's search button
 * and finds a tab's page among the search fragment's child fragments. It types into that page's
 * filter fields and taps list rows, then checks the breadcrumb, the rows, the history list, or the
 * map's marker and centre. The helpers share the activity and controller built in setUp, and each
 * UI step ends with idle() so that work posted to the main looper runs before the next check.
 * History rows load off the main thread, so history checks poll with waitFor. openFiles reads
 * /proc/self/fd, so it only works where that directory exists, as on Linux.
 */
package org.prirerel.smartmapsoffline.maps;

import org.prirerel.smartmapsoffline.SampleMap;
import android.app.AlertDialog;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.search.history.HistoryDao;
import org.prirerel.smartmapsoffline.search.history.HistoryDatabase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search over the map screen, with the bundled sample map (kyiv.map, kyiv.smdb) installed in the
 * maps folder. The map opens on the map's top city, Kyiv (50.4501, 30.5234).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * SampleMap installs its files through this application, and HistoryDatabase opens the search
     * history through it.
     */
    private Application app;
    /**
     * Kept so that a test can drive the activity's lifecycle later, as the history test does with
     * pause, stop, start and resume.
     */
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Installed before the activity is built, so the sample map is already in the maps folder
        // when the activity first looks for maps.
        SampleMap.install(app);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when the tests look them up.
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        // Runs the work that startup posted to the main looper before any test reads the screen.
        idle();
    }

    @Test
    public void searchOpensWithThreeTabsAndClosesWithBack() {
        openSearch();
        // The tab strip's children are the tab title views, read in strip order (see tabs()).
        assertEquals(List.of("POI", "Street", "History"), texts(tabs()));
        assertFalse(activity.mapFragment.isVisible());

        // A down event followed by an up event makes one back press, which must pop the search and
        // show the map again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(activity.mapFragment.isVisible());
        // Null proves the search fragment was removed from the manager, not merely hidden.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SearchFragment.FRAGMENT_TAG));
    }

    @Test
    public void streetSearchEndsWithMarkerOnMap() {
        openSearch();
        View street = page(AddressFragment.class);
        // opens on the shown map's cities; 'clear' steps back to the list of maps
        assertEquals(List.of("Kyiv"), bubbles(street));
        assertEquals(List.of("Kyiv", "Nova Darnytsia", "Pechersk", "Lukianivka (Kyiv, 2.15 km)"), rows(street, R.id.cityList));
        street.findViewById(R.id.clearSelect).performClick();
        idle();
        assertEquals(List.of(), bubbles(street));
        // With no bubble shown nothing is chosen, and the map named Kyiv is picked again from the
        // list of maps.
        tap(street, R.id.countryList, "Kyiv");

        type(street, R.id.edtSearchCity, "ky");
        assertEquals(List.of("Kyiv"), rows(street, R.id.cityList));
        tap(street, R.id.cityList, "Kyiv");
        // With a city chosen, the street list holds that city's streets in alphabetical order.
        assertEquals(List.of("Bohdana Khmelnytskoho Street (Shevchenkivskyi)", "Instytutska Street", "Khreshchatyk",
                "Velyka Vasylkivska Street", "Volodymyrska Street"), rows(street, R.id.streetList));
        // Two letters match the start of any word: 'kh' finds Khmelnytskoho, the third word of its
        // name, as well as Khreshchatyk.
        type(street, R.id.edtSearchStreet, "kh");
        assertEquals(List.of("Bohdana Khmelnytskoho Street (Shevchenkivskyi)", "Khreshchatyk"), rows(street, R.id.streetList));
        tap(street, R.id.streetList, "Khreshchatyk");
        // The breadcrumb now reads map, city, street, so the map bubble and the city bubble both
        // say Kyiv.
        assertEquals(List.of("Kyiv", "Kyiv", "Khreshchatyk"), bubbles(street));
        // Buildings are ordered by number, with a letter suffix after its number: 10 comes after
        // 2, and 22a comes after 22.
        assertEquals(List.of("1", "2", "10", "22", "22a", "36"), rows(street, R.id.buildingList));
        type(street, R.id.edtSearchBuilding, "2");
        assertEquals(List.of("2", "22", "22a"), rows(street, R.id.buildingList));
        tap(street, R.id.buildingList, "22");

        // Picking a building ends the search: the map is shown again, with a marker on the
        // building and the map centred on it, each to within 1e-6 degrees.
        assertTrue(activity.mapFragment.isVisible());
        assertTrue(hasMarkerAt(50.4472, 30.5218));
        assertCentre(50.4472, 30.5218);
    }

    @Test
    public void poiCategoryListsPoisByDistance() throws IOException {
        // Open descriptors on the two sample files before any search, compared again after the
        // searches below.
        long maps = openFiles("kyiv.map"), databases = openFiles("kyiv.smdb");
        openSearch();
        View poi = page(PoiFragment.class);
        // 'apt' searches POI names across all categories.
        type(poi, R.id.edtSearchAllPOI, "apt");
        assertEquals(List.of("Apteka 24 (Pharmacy)"), rows(poi, R.id.poiAllDataList));
        // Clearing the all-categories query brings the category list back.
        poi.findViewById(R.id.deleteAllPOI).performClick();
        idle();

        assertEquals(List.of("Food", "Shops", "Health"), rows(poi, R.id.poiList));
        tap(poi, R.id.poiList, "Food");
        assertEquals(List.of("Kyiv Coffee (Cafe)", "Dnipro (Restaurant)", "Cafe"), rows(poi, R.id.poiDataList));
        StickyListHeadersListView list = poi.findViewById(R.id.poiDataList);
        // Starts at 1 so that each row is compared with the one before. The strict < means two
        // POIs at the same distance would also fail the test.
        for (int i = 1; i < list.getCount(); i++) {
            assertTrue(((PoiFragment.PoiItem) list.getItemAtPosition(i - 1)).distance
                    < ((PoiFragment.PoiItem) list.getItemAtPosition(i)).distance);
        }
        type(poi, R.id.edtSearchPOI, "dn");
        assertEquals(List.of("Dnipro (Restaurant)"), rows(poi, R.id.poiDataList));
        // the categories, the name search and the category search close the files they opened
        assertEquals(maps, openFiles("kyiv.map"));
        assertEquals(databases, openFiles("kyiv.smdb"));
        // Tapping a POI row closes the search and marks that POI on the map.
        tap(poi, R.id.poiDataList, "Dnipro (Restaurant)");

        assertTrue(activity.mapFragment.isVisible());
        assertTrue(hasMarkerAt(50.4520, 30.5262));
        assertCentre(50.4520, 30.5262);
    }

    @Test
    public void historyShowsBothSearchesAndDeletesThem() {
        openSearch();
        View street = page(AddressFragment.class);
        // Tapping a city only picks it. searchToMap then shows the map centred on that city, here
        // Pechersk at 50.4300, 30.5450.
        tap(street, R.id.cityList, "Pechersk");
        street.findViewById(R.id.searchToMap).performClick();
        idle();
        assertCentre(50.4300, 30.5450);
        // The map is showing again, so the search is opened anew for the POI search.
        openSearch();
        tap(page(PoiFragment.class), R.id.poiList, "Health");
        tap(page(PoiFragment.class), R.id.poiDataList, "City Hospital (Hospital)");

        ListView list = openHistory();
        // History rows load on a background thread, so the count is polled instead of being read
        // after a single idle().
        waitFor(() -> list.getCount() == 2);
        // Both searches are listed, newest first.
        assertEquals(List.of("City Hospital (Hospital)", "Pechersk, Kyiv"), texts(list, R.id.titleText));
        // Only the first row of a day shows the section header; the second row, from the same day,
        // hides it.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.sectionText).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.sectionText).getVisibility());

        // Deleting the newest row leaves only the Pechersk search, which a click then reopens on
        // the map.
        contextMenu(list, 0, "Delete");
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertTrue(activity.mapFragment.isVisible());
        assertCentre(50.4300, 30.5450);

        // yesterday's search and today's each open their day, also when the list is drawn again after a stop
        SQLiteDatabase history = new HistoryDatabase(app).helper.getWritableDatabase();
        // Moves every stored search back one day (86 400 000 ms = 24 h), so the next search falls
        // on a different day.
        history.execSQL("update ItemSearch set Modified = Modified - 86400000");
        history.close();
        openSearch();
        tap(page(PoiFragment.class), R.id.poiList, "Health");
        tap(page(PoiFragment.class), R.id.poiDataList, "City Hospital (Hospital)");
        ListView again = openHistory();
        waitFor(() -> again.getCount() == 2);
        // Cycles the activity through stop and start, and invalidateViews then rebinds the rows,
        // to check that the headers survive a redraw.
        controller.pause().stop().start().resume();
        idle();
        again.invalidateViews();
        idle();
        // Each row is now the first of its own day, so both rows show their header.
        assertEquals(List.of(View.VISIBLE, View.VISIBLE), List.of(again.getChildAt(0).findViewById(R.id.sectionText).getVisibility(),
                again.getChildAt(1).findViewById(R.id.sectionText).getVisibility()));
        // Clear history empties the list, and the query below checks that the table is empty too.
        contextMenu(again, 0, "Clear history");
        waitFor(() -> again.getCount() == 0);
        assertEquals(0, HistoryDao.queryAll(app).getCount());
        // the list lets go of the rows' cursor, which the loader has closed
        assertFalse(((CursorAdapter) again.getAdapter()).getCursor().isClosed());
    }

    @Test
    public void cityQueryOneLetterIsPrefixTwoAreWordStart() {
        openSearch();
        View street = page(AddressFragment.class);
        // A single letter matches only at the start of the whole name: 'n' finds Nova Darnytsia.
        type(street, R.id.edtSearchCity, "n");
        assertEquals(List.of("Nova Darnytsia"), rows(street, R.id.cityList));
        // 'd' finds nothing, even though Darnytsia starts with d, because one letter does not
        // match the start of a later word.
        type(street, R.id.edtSearchCity, "d");
        assertEquals(List.of(), rows(street, R.id.cityList));
        // Two letters match the start of any word, so 'da' finds Darnytsia.
        type(street, R.id.edtSearchCity, "da");
        assertEquals(List.of("Nova Darnytsia"), rows(street, R.id.cityList));
        // 'ar' sits inside a word rather than at its start, so nothing matches.
        type(street, R.id.edtSearchCity, "ar");
        assertEquals(List.of(), rows(street, R.id.cityList));
    }

    @Test
    public void savedCityOpensItsStreets() {
        openSearch();
        // Picking a city and leaving with back saves the pick, so the next search opens on that
        // city's streets.
        tap(page(AddressFragment.class), R.id.cityList, "Pechersk");
        pressBack();
        openSearch();
        View street = page(AddressFragment.class);
        assertEquals(List.of("Lavrska Street", "Mazepy Street"), rows(street, R.id.streetList));
        // back at the cities listed with the saved one, another pick is saved the same way
        tap(street, R.id.streetList, "Lavrska Street");
        street.findViewById(R.id.clearSelect).performClick();
        idle();
        tap(street, R.id.cityList, "Kyiv");
        pressBack();
        openSearch();
        // Kyiv as map and as city: the pick made after clearing was saved.
        assertEquals(List.of("Kyiv", "Kyiv"), bubbles(page(AddressFragment.class)));
    }

    /** Files of this process open at a path ending in the name. */
    private static long openFiles(String name) throws IOException {
        // Each entry in /proc/self/fd is a link to whatever that descriptor has open, and the try
        // closes the directory stream.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().endsWith(name);
                } catch (IOException e) {
                    // A descriptor closed between listing and reading throws here, and it is
                    // simply not counted.
                    return false;
                }
            }).count();
        }
    }

    private static void idle() {
        // Runs the main looper's tasks that fall due within one simulated second, so short posted
        // delays run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The history list loads on a background thread. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 200 tries of 50 ms each, about 10 s in all, with idle() after each sleep so that
        // results the loader hands to the main thread are delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // Checked once more so that a timeout fails with an assertion.
        assertTrue(condition.getAsBoolean());
    }

    private void openSearch() {
        View search = activity.findViewById(R.id.imageSearch);
        // The test expects the search button to be visible even though no location permission has
        // been granted.
        assertTrue("shown without location permission", search.isShown());
        search.performClick();
        idle();
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private ViewGroup tabs() {
        // The layout's first child is the strip that holds one view per tab.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.smartTabLayout)).getChildAt(0);
    }

    private ListView openHistory() {
        openSearch();
        // Index 2 is the History tab, third in the strip.
        tabs().getChildAt(2).performClick();
        idle();
        return page(HistorySearchFragment.class).findViewById(R.id.historySearchList);
    }

    private View page(Class<? extends Fragment> type) {
        // Each tab page is a child fragment of the search fragment. The first fragment of the
        // requested type is used, and a missing page fails with its class name.
        for (Fragment f : activity.searchFragment.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getSimpleName());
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
            // Address rows and POI rows give their title; any other item is cast to a category and
            // gives its name, so an item of another type throws ClassCastException.
            rows.add(item instanceof AddressFragment.AddressItem ? ((AddressFragment.AddressItem) item).title
                    : item instanceof PoiFragment.PoiItem ? ((PoiFragment.PoiItem) item).title : ((PoiFragment.PoiType) item).name);
        }
        return rows;
    }

    private static void tap(View root, int listId, String title) {
        int position = rows(root, listId).indexOf(title);
        // indexOf returns -1 for a missing title, and the assertion then fails with that title as
        // its message.
        assertTrue(title, position >= 0);
        ((StickyListHeadersListView) root.findViewById(listId)).getWrappedList().performItemClick(null, position, position);
        idle();
    }

    /** The breadcrumb: the bubbles shown in the search bar. */
    private static List<String> bubbles(View root) {
        List<String> shown = new ArrayList<>();
        // Bubbles are read in the order map, city, street, building, and hidden ones are left out.
        for (int id : new int[]{R.id.srchCountry, R.id.srchCity, R.id.srchStreet, R.id.srchBuilding}) {
            TextView bubble = root.findViewById(id);
            if (bubble.getVisibility() == View.VISIBLE) shown.add(bubble.getText().toString());
        }
        return shown;
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only the rows laid out as child views are read, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    private static void contextMenu(ListView list, int position, String item) {
        // A long click opens the row's context menu, which is then read as the latest dialog, an
        // AlertDialog listing MenuItems.
        list.getChildAt(position).performLongClick();
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(String.valueOf(((MenuItem) items.getItemAtPosition(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // A menu entry that is not there fails with its title.
        throw new AssertionError(item);
    }

    private boolean hasMarkerAt(double lat, double lon) {
        // Only the first map view is checked; a marker counts when both of its coordinates lie
        // within 1e-6 degrees.
        for (Layer layer : activity.mapFragment.mapViews.get(0).getLayerManager().getLayers()) {
            if (layer instanceof Marker && Math.abs(((Marker) layer).getLatLong().latitude - lat) < 1e-6
                    && Math.abs(((Marker) layer).getLatLong().longitude - lon) < 1e-6) return true;
        }
        return false;
    }

    private void assertCentre(double lat, double lon) {
        // The centre comes from the map model's position, independently of any marker.
        LatLong centre = activity.mapFragment.mapViews.get(0).getModel().mapViewPosition.getCenter();
        assertEquals(lat, centre.latitude, 1e-6);
        assertEquals(lon, centre.longitude, 1e-6);
    }
}
