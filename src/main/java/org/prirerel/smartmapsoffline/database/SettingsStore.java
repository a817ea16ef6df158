/*
 * Keeps the app's settings as key and value string rows in the UserSettings table and mirrors them
 * in public fields of a single shared instance. The first getInstance call runs loadSettings,
 * which picks a download directory when none is stored yet. It then reads each key, writing a
 * default row and setting the field to that default when the stored value is empty. Callers change
 * a field and then call its save method, which hands the write to persistValue to queue an insert
 * or update with DBFlow's TransactionManager. Favorites are kept as one Gson JSON array under
 * jsonFavorites and map records as one JSON object under jsonMaps, each rewritten whole on every
 * change.
 */
package org.prirerel.smartmapsoffline.database;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.raizlabs.android.dbflow.runtime.DBTransactionInfo;
import com.raizlabs.android.dbflow.runtime.TransactionManager;
import com.raizlabs.android.dbflow.runtime.transaction.BaseTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.InsertTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.QueryTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.UpdateTransaction;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.prirerel.smartmapsoffline.FavoriteItem;
import org.prirerel.smartmapsoffline.PackageNameHelper;
import org.prirerel.smartmapsoffline.SmartMapsApplication;
import org.prirerel.smartmapsoffline.util.DeviceIds;
import org.prirerel.smartmapsoffline.util.StorageInfo;
import org.prirerel.smartmapsoffline.util.StorageScanner;

public class SettingsStore {

    /**
     * Created by the first getInstance call that has a non-null context and reused after that.
     */
    private static SettingsStore instance;
    /**
     * Public fields hold the values read at load time; changing a field only affects memory until
     * its matching save method writes it to the table.
     */
    public String downloadPath;
    public int runCount;
    public boolean notLikeThisApp;
    public boolean rememberRateUs;
    public boolean adsDisabled;
    public String selectedCountry;
    public String selectedCity;
    public double lastLatitude;
    public double lastLongitude;
    public int lastMapZoom;
    public String deviceId;
    /**
     * Map records keyed by lower-cased file name plus ".zip"; stays null if the stored jsonMaps
     * text fails to parse at load time.
     */
    public JSONObject mapsJson;
    public String allMap;
    public double directionLatitude;
    public double directionLongitude;
    public boolean directionActive;
    public boolean directionMode;

    /**
     * Filled only when the storage scan in loadSettings runs, which happens when no downloadPatch
     * row exists.
     */
    private List<StorageInfo> storageVolumes;

    private SettingsStore(Context context) {
        loadSettings(context);
    }

    /**
     * Returns null when called with a null context before any instance exists; after that every
     * context is ignored and settings are not reloaded.
     */
    public static SettingsStore getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    /**
     * Runs once per instance. It first settles the download directory, then goes through the keys
     * one by one, copying each non-empty stored string into its field or writing the default and
     * using it.
     */
    private void loadSettings(Context context) {
        String oldSettingsDatabaseName = "SmartMapsOffline.db";

        // Fallback download directory: Android/data/<package>/ under the primary external storage,
        // with a trailing separator.
        String sdCardPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + PackageNameHelper.getPackageName() + File.separator;
        UserSettings userSetting = new UserSettings();

        List<UserSettings> list;
        // With no database file of that name on disk, the query is skipped and the empty list
        // forces the storage scan below.
        if (DatabaseFiles.databaseExists(context, oldSettingsDatabaseName)) {
            list = new Select().from(UserSettings.class).where(Condition.column("key").eq("downloadPatch")).queryList();
        } else {
            list = new LinkedList<>();
        }

        // Only a missing downloadPatch row leads to a scan, so on later launches the stored
        // directory is kept.
        if (list != null && list.size() == 0) {
            StorageScanner storageScanner = new StorageScanner();
            storageScanner.setContext(context);
            storageVolumes = storageScanner.scanStorages();
            long freeStorage = 0;
            String maxFreeMemoryPath = sdCardPath;
            // Keeps the volume with the most free bytes; for volumes with 2 GB and 5 GB free the
            // second wins. With strict greater-than a tie keeps the earlier volume, and if no
            // volume reports more than 0 bytes the fallback path stays.
            for (int i = 0; i < storageVolumes.size(); i++) {
                if (storageVolumes.get(i).freeBytes > freeStorage) {
                    maxFreeMemoryPath = storageVolumes.get(i).path + "Android" + File.separator + "data" + File.separator + PackageNameHelper.getPackageName() + File.separator;
                    freeStorage = storageVolumes.get(i).freeBytes;
                }
            }

            File dirSdCardPath = new File(maxFreeMemoryPath);

            // On API 19 and up this block only tries to create the directory; which path gets
            // stored is decided in the else branch further down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!(dirSdCardPath.exists() && dirSdCardPath.isDirectory())) {
                    if (!dirSdCardPath.mkdirs()) {
                        if (!SmartMapsApplication.isDirWritable(dirSdCardPath)) {
                            File[] externalDirs = SmartMapsApplication.getExternalDirs(context);
                            if (externalDirs.length > 0) {
                                SmartMapsApplication.isDirWritable(dirSdCardPath);
                            }
                        }
                    }
                }
            }

            // Below API 19 the chosen directory is stored if it exists after mkdirs; otherwise the
            // fallback path is stored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                if (!dirSdCardPath.exists() || !dirSdCardPath.isDirectory()) {
                    dirSdCardPath.mkdirs();
                }
                if (dirSdCardPath.exists() && dirSdCardPath.isDirectory()) {
                    // hasKey picks between saving a new row and setValue updating the existing
                    // one; both write directly rather than through the transaction queue used by
                    // persistValue.
                    if (!hasKey("downloadPatch")) {
                        userSetting.key = "downloadPatch";
                        userSetting.value = maxFreeMemoryPath;
                        userSetting.save();
                    } else {
                        setValue("downloadPatch", maxFreeMemoryPath);
                    }
                } else {
                    if (hasKey("downloadPatch")) {
                        setValue("downloadPatch", sdCardPath);
                    } else {
                        userSetting.key = "downloadPatch";
                        userSetting.value = sdCardPath;
                        userSetting.save();
                    }
                }
            } else {
                // On API 19 and up an existing directory is stored only if it passes the write
                // check, with the fallback used otherwise.
                if (dirSdCardPath.exists() && dirSdCardPath.isDirectory()) {
                    if (SmartMapsApplication.isDirWritable(dirSdCardPath)) {
                        if (hasKey("downloadPatch")) {
                            setValue("downloadPatch", maxFreeMemoryPath);
                        } else {
                            userSetting.key = "downloadPatch";
                            userSetting.value = maxFreeMemoryPath;
                            userSetting.save();
                        }
                    } else {
                        if (hasKey("downloadPatch")) {
                            setValue("downloadPatch", sdCardPath);
                        } else {
                            userSetting.key = "downloadPatch";
                            userSetting.value = sdCardPath;
                            userSetting.save();
                        }
                    }
                } else {
                    // A directory that still does not exist after the attempt above is stored
                    // anyway.
                    if (hasKey("downloadPatch")) {
                        setValue("downloadPatch", maxFreeMemoryPath);
                    } else {
                        userSetting.key = "downloadPatch";
                        userSetting.value = maxFreeMemoryPath;
                        userSetting.save();
                    }
                }
            }
        }

        // When the stored path is empty, the default is written back but the downloadPath field
        // keeps its current value.
        String downloadPath = getValue("downloadPatch");
        if (!TextUtils.isEmpty(downloadPath)) {
            this.downloadPath = downloadPath;
        } else {
            if (!hasKey("downloadPatch")) {
                userSetting.key = "downloadPatch";
                userSetting.value = sdCardPath;
                userSetting.save();
            } else {
                setValue("downloadPatch", sdCardPath);
            }
        }

        // An empty result covers a missing row, an empty stored string and duplicate rows, since
        // getValue returns "" in all three cases; each case gets the default written back.
        String notLikeThisApp = getValue("isNotLikeThisApp");
        if (!TextUtils.isEmpty(notLikeThisApp)) {
            // Boolean.valueOf returns true only for "true" in any letter case, so any other stored
            // text loads as false.
            this.notLikeThisApp = Boolean.valueOf(notLikeThisApp);
        } else {
            if (!hasKey("isNotLikeThisApp")) {
                userSetting.key = "isNotLikeThisApp";
                userSetting.value = Boolean.toString(false);
                userSetting.save();
            } else {
                setValue("isNotLikeThisApp", Boolean.toString(false));
            }
            this.notLikeThisApp = false;
        }
        String rememberRateUs = getValue("isRememberMeRateUs");
        if (!TextUtils.isEmpty(rememberRateUs)) {
            this.rememberRateUs = Boolean.valueOf(rememberRateUs);
        } else {
            if (!hasKey("isRememberMeRateUs")) {
                userSetting.key = "isRememberMeRateUs";
                userSetting.value = Boolean.toString(false);
                userSetting.save();
            } else {
                setValue("isRememberMeRateUs", Boolean.toString(false));
            }
            this.rememberRateUs = false;
        }
        String countRunApp = getValue("countRunApp");
        if (!TextUtils.isEmpty(countRunApp)) {
            // The stored text has to be a decimal integer such as "12"; countRunApp is written
            // with Integer.toString, which keeps that form.
            this.runCount = Integer.valueOf(countRunApp);
        } else {
            if (!hasKey("countRunApp")) {
                userSetting.key = "countRunApp";
                userSetting.value = Integer.toString(0);
                userSetting.save();
            } else {
                setValue("countRunApp", Integer.toString(0));
            }
            this.runCount = 0;
        }
        String adsDisabled = getValue("disabledADS");
        if (!TextUtils.isEmpty(adsDisabled)) {
            this.adsDisabled = Boolean.valueOf(adsDisabled);
        } else {
            if (!hasKey("disabledADS")) {
                userSetting.key = "disabledADS";
                userSetting.value = Boolean.toString(false);
                userSetting.save();
            } else {
                setValue("disabledADS", Boolean.toString(false));
            }
            this.adsDisabled = false;
        }
        String allMaps = getValue("jsonMaps");
        // A parse failure is only printed and leaves mapsJson null; saveMapInfo later creates a
        // fresh object in that case.
        if (!TextUtils.isEmpty(allMaps)) {
            try {
                mapsJson = new JSONObject(allMaps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mapsJson = new JSONObject();
        }

        String lastLatitude = getValue("lastLatitude");
        if (!TextUtils.isEmpty(lastLatitude)) {
            // Defaults for the coordinate keys are written with Double.toString(0), so the row
            // holds "0.0", which Double.valueOf reads back as 0.
            this.lastLatitude = Double.valueOf(lastLatitude);
        } else {
            if (!hasKey("lastLatitude")) {
                userSetting.key = "lastLatitude";
                userSetting.value = Double.toString(0);
                userSetting.save();
            } else {
                setValue("lastLatitude", Double.toString(0));
            }
            this.lastLatitude = 0;
        }
        String lastLongitude = getValue("lastLongitude");
        if (!TextUtils.isEmpty(lastLongitude)) {
            this.lastLongitude = Double.valueOf(lastLongitude);
        } else {
            if (!hasKey("lastLongitude")) {
                userSetting.key = "lastLongitude";
                userSetting.value = Double.toString(0);
                userSetting.save();
            } else {
                setValue("lastLongitude", Double.toString(0));
            }
            this.lastLongitude = 0;
        }
        String lastMapZoom = getValue("lastMapZoom");
        if (!TextUtils.isEmpty(lastMapZoom)) {
            this.lastMapZoom = Integer.valueOf(lastMapZoom);
        } else {
            if (!hasKey("lastMapZoom")) {
                userSetting.key = "lastMapZoom";
                userSetting.value = Integer.toString(0);
                userSetting.save();
            } else {
                setValue("lastMapZoom", Integer.toString(0));
            }
            this.lastMapZoom = 0;
        }
        // Country and city get no default row, so their fields stay null until a value has been
        // saved.
        String countrySelected = getValue("countrySelected");
        if (!TextUtils.isEmpty(countrySelected)) {
            this.selectedCountry = countrySelected;
        }

        String citySelected = getValue("citySelected");
        if (!TextUtils.isEmpty(citySelected)) {
            this.selectedCity = citySelected;
        }

        // The device id is produced by DeviceIds only when none is stored, then saved so later
        // loads reuse the same value.
        String deviceID = getValue("deviceID");
        if (!TextUtils.isEmpty(deviceID)) {
            this.deviceId = deviceID;
        } else {
            deviceID = DeviceIds.getDeviceId(context);
            this.deviceId = deviceID;
            if (!hasKey("deviceID")) {
                userSetting.key = "deviceID";
                userSetting.value = deviceID;
                userSetting.save();
            } else {
                setValue("deviceID", deviceID);
            }
        }

        // The direction keys follow the same pattern as above: a stored value is parsed into its
        // field, and an empty one gets a default of 0 or false written and applied.
        String directionLat = getValue("directionLatitude");
        if (!TextUtils.isEmpty(directionLat)) {
            this.directionLatitude = Double.valueOf(directionLat);
        } else {
            if (!hasKey("directionLatitude")) {
                userSetting.key = "directionLatitude";
                userSetting.value = Double.toString(0);
                userSetting.save();
            } else {
                setValue("directionLatitude", Double.toString(0));
            }
            this.directionLatitude = 0;
        }
        String directionLng = getValue("directionLongitude");
        if (!TextUtils.isEmpty(directionLng)) {
            this.directionLongitude = Double.valueOf(directionLng);
        } else {
            if (!hasKey("directionLongitude")) {
                userSetting.key = "directionLongitude";
                userSetting.value = Double.toString(0);
                userSetting.save();
            } else {
                setValue("directionLongitude", Double.toString(0));
            }
            this.directionLongitude = 0;
        }
        String directionActive = getValue("directionActive");
        if (!TextUtils.isEmpty(directionActive)) {
            this.directionActive = Boolean.valueOf(directionActive);
        } else {
            if (!hasKey("directionActive")) {
                userSetting.key = "directionActive";
                userSetting.value = Boolean.toString(false);
                userSetting.save();
            } else {
                setValue("directionActive", Boolean.toString(false));
            }
            this.directionActive = false;
        }
        String directionMode = getValue("directionMode");
        if (!TextUtils.isEmpty(directionMode)) {
            this.directionMode = Boolean.valueOf(directionMode);
        } else {
            if (!hasKey("directionMode")) {
                userSetting.key = "directionMode";
                userSetting.value = Boolean.toString(false);
                userSetting.save();
            } else {
                setValue("directionMode", Boolean.toString(false));
            }
            this.directionMode = false;
        }
    }

    /**
     * Each save method writes the current field through persistValue, so the table changes only
     * when the queued transaction runs.
     */
    public final void saveDownloadPath() {
        persistValue("downloadPatch", downloadPath);
    }

    public final void saveSelectedCountry() {
        persistValue("countrySelected", selectedCountry);
    }

    public final void saveSelectedCity() {
        persistValue("citySelected", selectedCity);
    }

    public final void saveLastLatitude() {
        persistValue("lastLatitude", Double.toString(lastLatitude));
    }

    public final void saveLastLongitude() {
        persistValue("lastLongitude", Double.toString(lastLongitude));
    }

    public final void saveLastMapZoom() {
        persistValue("lastMapZoom", Integer.toString(lastMapZoom));
    }

    public final void saveNotLikeThisApp() {
        persistValue("isNotLikeThisApp", Boolean.toString(notLikeThisApp));
    }

    public final void saveRememberRateUs() {
        persistValue("isRememberMeRateUs", Boolean.toString(rememberRateUs));
    }

    public final void saveAdsDisabled() {
        persistValue("disabledADS", Boolean.toString(adsDisabled));
    }

    /**
     * allMap is not read by loadSettings, so this must run before allMap is read; an empty stored
     * value leaves the field as it was.
     */
    public final void loadAllMap() {
        String value = getValue("allMap");
        if (!TextUtils.isEmpty(value)) {
            allMap = value;
        }
    }

    public final void saveAllMap() {
        persistValue("allMap", allMap);
    }

    public final void saveDirectionLatitude() {
        persistValue("directionLatitude", Double.toString(directionLatitude));
    }

    public final void saveDirectionLongitude() {
        persistValue("directionLongitude", Double.toString(directionLongitude));
    }

    public final void setDirectionActive(boolean directionActive) {
        persistValue("directionActive", Boolean.toString(directionActive));
    }

    // Check, if key "string" exists
    public final boolean hasKey(String string) {
        boolean hasKey = false;
        List<UserSettings> list = new Select().from(UserSettings.class).where(Condition.column("key").eq(string)).queryList();
        if (list != null && list.size() == 1) {
            hasKey = true;
        }
        return hasKey;
    }

    // Get value for key "string"
    public final String getValue(String string) {
        String value = "";
        List<UserSettings> list = new Select().from(UserSettings.class).where(Condition.column("key").eq(string)).queryList();
        if (list != null && list.size() == 1) {
            value = list.get(0).value;
        }
        return value;
    }

    // Set value for the given key
    public final void setValue(String key, String value) {
        UserSettings userSetting = new UserSettings();
        List<UserSettings> list = new Select().from(UserSettings.class).where(Condition.column("key").eq(key)).queryList();
        if (list != null && list.size() == 0) {
            userSetting.key = key;
            userSetting.value = value;
            userSetting.save();
        } else {
            Update.table(UserSettings.class)
                    .set(Condition.column("value").eq(value))
                    .where(Condition.column("key").is(key))
                    .queryClose();
        }
    }

    // Persist value - Insert or update
    public final void persistValue(String string, String value) {
        List<UserSettings> list = new Select().from(UserSettings.class).where(Condition.column("key").eq(string)).queryList();
        TransactionManager transactionManager;
        QueryTransaction transaction;
        if (list != null && list.size() == 0) {
            DBTransactionInfo transactionInfo = DBTransactionInfo.create(BaseTransaction.PRIORITY_NORMAL);
            transactionManager = TransactionManager.getInstance();
            Condition[] columnValues = {Condition.column("key").eq(string),
                    Condition.column("value").eq(value)};
            transaction = new InsertTransaction<>(transactionInfo, UserSettings.class, columnValues);
        } else {
            DBTransactionInfo transactionInfo = DBTransactionInfo.create(BaseTransaction.PRIORITY_NORMAL);
            transactionManager = TransactionManager.getInstance();
            Condition valueCondition = Condition.column("value").eq(value);
            ConditionQueryBuilder whereConditions = new ConditionQueryBuilder<>(UserSettings.class);
            whereConditions.putConditions(Condition.column("key").is(string));
            valueCondition.appendConditionToQuery(whereConditions);
            transaction = new UpdateTransaction<>(transactionInfo, whereConditions, valueCondition);
        }
        transactionManager.addTransaction(transaction);
    }

    /**
     * Parses the jsonFavorites array with Gson and drops items whose title is null. It returns
     * null when nothing is stored or parsing fails before the filtered list is created.
     */
    public ArrayList<FavoriteItem> getFavorites(String filter) {
        String values = getValue("jsonFavorites");
        List<FavoriteItem> temp = null;
        final Class<FavoriteItem[]> classType = FavoriteItem[].class;
        try {
            if (!TextUtils.isEmpty(values)) {
                FavoriteItem[] fItems = new Gson().fromJson(values, classType);

                // Copied into an ArrayList because Arrays.asList returns a fixed-size view.
                List<FavoriteItem> fList = new ArrayList<>(Arrays.asList(fItems));

                List<FavoriteItem> finalList = new ArrayList<>();
                // Items filtered so far are kept if a later item fails
                temp = finalList;

                for (int j = 0; j < fList.size(); j++) {
                    if (fList.get(j).getTitle() != null) {
                        finalList.add(fList.get(j));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // temp always points to an ArrayList created above, so the cast holds.
        if (temp != null) {
            return (ArrayList<FavoriteItem>) temp;
        }

        return null;
    }

    public void saveFavorites(List<FavoriteItem> list) {
        persistValue("jsonFavorites", new Gson().toJson(list));
    }

    /**
     * Reads the whole list, appends the item and rewrites the full array; when nothing is stored a
     * new one-item list is saved.
     */
    public void addFavorite(FavoriteItem newItem, String selectedCity) {
        List<FavoriteItem> list = getFavorites("");
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(newItem);
        saveFavorites(list);
    }

    /**
     * Removes the first element equal to item and appends newItem at the end, so a replaced
     * favorite moves to the end. Nothing is saved when no favorites are stored.
     */
    public void replaceFavorite(FavoriteItem newItem, FavoriteItem item, String selectedFilterFavorite) {
        ArrayList<FavoriteItem> list = getFavorites("");
        if (list != null) {
            list.remove(item);
            list.add(newItem);
            saveFavorites(list);
        }
    }

    /**
     * Removes the first element equal to item and rewrites the list; nothing is written when no
     * favorites are stored.
     */
    public void removeFavorite(FavoriteItem item, String selectedCity) {
        ArrayList<FavoriteItem> list = getFavorites("");
        if (list != null) {
            list.remove(item);
            saveFavorites(list);
        }
    }

    /**
     * Stores or updates one map record under the key made from fileName; for "Berlin" the key is
     * "berlin.zip". An existing record is reused, so its other fields survive while these five are
     * overwritten.
     */
    public final void saveMapInfo(String title, String pId, float version, String fileName, String ru, String uk) {
        try {
            JSONObject existingEntry = null;
            if (mapsJson != null) {
                // Locale.US keeps lower-casing independent of the device language.
                existingEntry = mapsJson.optJSONObject(fileName.toLowerCase(Locale.US) + ".zip");
            } else {
                mapsJson = new JSONObject();
            }
            JSONObject mapDetails;
            if (existingEntry != null) {
                mapDetails = mapsJson.getJSONObject(fileName.toLowerCase(Locale.US) + ".zip");
            } else {
                mapDetails = new JSONObject();
            }
            mapDetails.put("pid", pId);
            mapDetails.put("v", version);
            mapDetails.put("filename", fileName);
            mapDetails.put("ru", ru);
            mapDetails.put("uk", uk);
            mapsJson.put(fileName.toLowerCase(Locale.US) + ".zip", mapDetails);

            // The whole map object is serialised and written each time, replacing the previous
            // jsonMaps value.
            persistValue("jsonMaps", mapsJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up fileName exactly as given, with no lower-casing or suffix, so it matches an entry
     * from saveMapInfo only when passed the full key such as "berlin.zip"; nothing is written when
     * no entry matches.
     */
    public final void removeMapInfo(String fileName) {
        JSONObject existingEntry = mapsJson != null ? mapsJson.optJSONObject(fileName) : null;
        if (existingEntry != null) {
            mapsJson.remove(fileName);
            persistValue("jsonMaps", mapsJson.toString());
        }
    }
}
