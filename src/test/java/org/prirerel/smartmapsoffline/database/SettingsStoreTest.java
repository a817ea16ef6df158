/*
 * Robolectric tests that SettingsStore keeps its data across a simulated restart. setUp takes the
 * running application and clears the SettingsStore and AppPreferences singletons. restart() ends
 * the application, clears the singletons and creates it again, so the store it returns reads
 * everything back from storage. The tests cover each saved field together with favorites and maps,
 * map names containing a percent sign, the first-run choice of download folder by free space, and
 * the carrying over of values from older shared preferences files.
 */
package org.prirerel.smartmapsoffline.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prirerel.smartmapsoffline.AppPreferences;
import org.prirerel.smartmapsoffline.FavoriteItem;
import org.prirerel.smartmapsoffline.SmartMapsApplication;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    /**
     * Cast to the app's own class because restart() calls its onTerminate and onCreate.
     */
    private SmartMapsApplication app;

    @Before
    public void setUp() {
        app = (SmartMapsApplication) RuntimeEnvironment.getApplication();
        forgetSingletons();
    }

    /** The process-wide singletons outlive a Robolectric application; a new process has none. */
    private static void forgetSingletons() {
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
    }

    /** The app stopped and started again over the same database file. */
    private SettingsStore restart() {
        // The order matters: the old app ends, the singletons are dropped, and only then is the
        // new app created, so nothing from before survives in memory.
        app.onTerminate();
        forgetSingletons();
        app.onCreate();
        return SettingsStore.getInstance(app);
    }

    /**
     * Fixed coordinates: only the title and the created value tell two favorites apart.
     */
    private static FavoriteItem favorite(String title, String created) {
        FavoriteItem item = new FavoriteItem();
        item.setTitle(title);
        item.setLatitude(50.45);
        item.setLongitude(30.52);
        item.setCreated(created);
        return item;
    }

    @Test
    public void settingsSurviveRestart() {
        SettingsStore store = SettingsStore.getInstance(app);
        String deviceId = store.deviceId;
        store.lastLatitude = 50.4501;
        store.saveLastLatitude();
        store.lastLongitude = 30.5234;
        store.saveLastLongitude();
        store.lastMapZoom = 15;
        store.saveLastMapZoom();
        store.selectedCountry = "Ukraine";
        store.saveSelectedCountry();
        store.selectedCity = "Kyiv";
        store.saveSelectedCity();
        store.directionLatitude = 50.44;
        store.saveDirectionLatitude();
        store.directionLongitude = 30.51;
        store.saveDirectionLongitude();
        store.setDirectionActive(true);
        store.addFavorite(favorite("Home", "1"), null);
        store.addFavorite(favorite("Work", "2"), null);
        // A new object with Home's fields removes the saved Home, so removal matches on those
        // fields, not on the same instance.
        store.removeFavorite(favorite("Home", "1"), null);
        // As the assertions further down show, "Kyiv" is stored under the key kyiv.zip, and
        // removing lviv.zip deletes the Lviv entry.
        store.saveMapInfo("Kyiv", "p1", 2f, "Kyiv", "Киев", "Київ");
        store.saveMapInfo("Lviv", "p2", 1f, "Lviv", "Львов", "Львів");
        store.removeMapInfo("lviv.zip");
        store.notLikeThisApp = true;
        store.saveNotLikeThisApp();
        store.rememberRateUs = true;
        store.saveRememberRateUs();
        store.adsDisabled = true;
        store.saveAdsDisabled();
        // A folder under the app's files directory; it is saved with a trailing separator, and
        // that exact string must come back.
        File moved = new File(app.getFilesDir(), "card/Android/data/org.prirerel.smartmapsoffline/");
        store.downloadPath = moved.getPath() + File.separator;
        store.saveDownloadPath();

        SettingsStore after = restart();

        assertEquals(50.4501, after.lastLatitude, 0);
        assertEquals(30.5234, after.lastLongitude, 0);
        assertEquals(15, after.lastMapZoom);
        assertEquals("Ukraine", after.selectedCountry);
        assertEquals("Kyiv", after.selectedCity);
        assertEquals(50.44, after.directionLatitude, 0);
        assertEquals(30.51, after.directionLongitude, 0);
        assertTrue(after.directionActive);
        List<FavoriteItem> favorites = after.getFavorites("");
        assertEquals(1, favorites.size());
        assertEquals("Work", favorites.get(0).getTitle());
        assertEquals("Kyiv", after.mapsJson.optJSONObject("kyiv.zip").optString("filename"));
        assertFalse(after.mapsJson.has("lviv.zip"));
        assertTrue(after.notLikeThisApp);
        assertTrue(after.rememberRateUs);
        assertTrue(after.adsDisabled);
        assertNotNull(deviceId);
        // The device id is read back, not generated again on restart.
        assertEquals(deviceId, after.deviceId);
        assertEquals(moved.getPath() + File.separator, after.downloadPath);
    }

    @Test
    public void mapNamesWithAPercentSignSurviveRestart() {
        // The last argument comes back as the "uk" field, with its percent sign intact.
        SettingsStore.getInstance(app).saveMapInfo("Kyiv", "p1", 2f, "Kyiv", "Киев 100%", "Київ 100%");
        assertEquals("Київ 100%", restart().mapsJson.optJSONObject("kyiv.zip").optString("uk"));
    }

    @Test
    public void firstRunDownloadPathIsTheVolumeWithMostFreeSpace() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The primary storage has 100 free blocks and the card 400, so the card has the most
        // space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 100, 100);
        final File card = new File(app.getCacheDir(), "sdcard");
        final File cardFiles = new File(card, "Android/data/org.prirerel.smartmapsoffline/files");
        cardFiles.mkdirs();
        ShadowStatFs.registerStats(card, 1000, 400, 400);
        // A device whose memory card holds the app's second external files folder.
        Context device = new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{cardFiles};
            }
        };

        SettingsStore store = SettingsStore.getInstance(device);

        // The expected path is the card folder plus Android/data/<package>/, ending in a slash and
        // without the files part.
        String expected = card.getPath() + "/Android/data/org.prirerel.smartmapsoffline/";
        assertEquals(expected, store.downloadPath);
        // After restart the store is built from the plain app context, so an equal value shows the
        // path was saved, not chosen again.
        assertEquals(expected, restart().downloadPath);
    }

    @Test
    public void legacyPreferencesAreCarriedOverAtStart() {
        // Values in the older SMAPS preferences file under its own key names; the store is
        // expected to pick them up when it is created.
        app.getSharedPreferences("SMAPS", 0).edit()
                .putString("downloadPatch", "/storage/sdcard1/Android/data/org.prirerel.smartmapsoffline/")
                .putString("countrySelected", "Ukraine")
                .putBoolean("isNotLikeThisApp", true)
                .putBoolean("disabledADS", true)
                .commit();
        // The map list in the older format, stored as JSON in its own preferences file.
        app.getSharedPreferences("JSON_SMAPS", 0).edit()
                .putString("JSON_SMAPS", "{\"kyiv.zip\":{\"pid\":\"p1\",\"v\":2,\"filename\":\"Kyiv\"}}")
                .commit();
        // Favorites in the older format; the test checks only that the title comes back as Home.
        app.getSharedPreferences("POI_APP", 0).edit()
                .putString("POI_Favorite", "[{\"El\":\"Home\",\"Em\":50.45,\"En\":30.52,\"Eo\":\"1\"}]")
                .commit();

        SettingsStore store = restart();

        assertEquals("/storage/sdcard1/Android/data/org.prirerel.smartmapsoffline/", store.downloadPath);
        assertEquals("Ukraine", store.selectedCountry);
        assertTrue(store.notLikeThisApp);
        // The older file set no value for this, so it stays false.
        assertFalse(store.rememberRateUs);
        assertTrue(store.adsDisabled);
        assertEquals("Kyiv", store.mapsJson.optJSONObject("kyiv.zip").optString("filename"));
        assertEquals("Home", store.getFavorites("").get(0).getTitle());
    }
}
