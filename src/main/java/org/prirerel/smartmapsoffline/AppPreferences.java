/*
 * Keeps one shared set of app settings, loaded from two private SharedPreferences files: plain
 * settings under "SMAPS" and a JSON catalogue of downloaded maps under "JSON_SMAPS". The first
 * getInstance call with a non-null context runs load. When no download path is stored yet, load
 * scans the storages and picks the volume with the most free bytes as the download folder. Callers
 * then read and change the public fields and call save to write the plain settings back.
 * putMapInfo and removeMapInfo edit mapJson and rewrite the whole JSON string each time.
 */
package org.prirerel.smartmapsoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.prirerel.smartmapsoffline.util.StorageInfo;
import org.prirerel.smartmapsoffline.util.StorageScanner;

public class AppPreferences {

    /**
     * Null until the first getInstance call with a non-null context. A call with a null context
     * before that returns null.
     */
    private static AppPreferences instance = null;
    private List<StorageInfo> storages;
    public String countrySelected;
    public String downloadPath;
    public boolean notLikeThisApp;
    public int runCount;
    public boolean rateUsPrompted;
    public boolean adsDisabled;

    /**
     * Map catalogue keyed by the lower-cased file name plus ".zip". Each value holds pid, v,
     * filename, ru and uk. It stays null if the stored JSON fails to parse on first load.
     */
    public JSONObject mapJson;

    /**
     * Static values with fixed defaults. Nothing in this class reads them from preferences or
     * writes them to preferences.
     */
    public static int timeoutMillis = 20 * 1000;
    public static int maxRetries = 10;
    public static int maxParallel = 10;

    private AppPreferences(final Context context) {
        load(context);
    }

    /**
     * Lazily creates the singleton without synchronization, so the context of the first non-null
     * call decides what load reads.
     */
    public static AppPreferences getInstance(final Context context) {
        if (instance == null && context != null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    private void load(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "SMAPS", Context.MODE_PRIVATE);
        SharedPreferences jsonSharedPreferences = context.getSharedPreferences(
                "JSON_SMAPS", Context.MODE_PRIVATE);

        countrySelected = sharedPreferences.getString("countrySelected", "");
        // Fallback folder <external storage>/Android/data/<package>/. It ends in a separator so
        // file names can be appended directly.
        String path = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + PackageNameHelper.getPackageName() + File.separator;
        // The folder choice runs only when the key "downloadPatch" is absent, which in practice
        // means on first launch.
        if (!sharedPreferences.contains("downloadPatch")) {
            StorageScanner storageScanner = new StorageScanner();
            storageScanner.setContext(context);
            storages = storageScanner.scanStorages();
            long freeBytes = 0;
            String maxFreeMemoryPath = path;
            // Keeps the storage with the largest freeBytes. Ties keep the earlier volume because
            // the test is strictly greater. Example: volumes with 2 GB and 5 GB free pick the 5 GB
            // one. If no volume reports more than 0 free bytes, the fallback path stays.
            for (int i = 0; i < storages.size(); i++) {
                if (storages.get(i).freeBytes > freeBytes) {
                    maxFreeMemoryPath = storages.get(i).path + "Android" + File.separator + "data" + File.separator + PackageNameHelper.getPackageName() + File.separator;
                    freeBytes = storages.get(i).freeBytes;
                }
            }
            File file = new File(maxFreeMemoryPath);

            // On KITKAT and later, when the folder neither exists nor can be created, only
            // writability probes run here. They do not change maxFreeMemoryPath.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ((!file.exists() || !file.isDirectory()) && !file.mkdirs())) {
                if (!SmartMapsApplication.isDirWritable(file)) {
                    File[] extFolders = SmartMapsApplication
                            .getExternalDirs(context);
                    if (extFolders.length > 0) {
                        SmartMapsApplication.isDirWritable(file);
                    }
                }
            }

            // Before KITKAT the chosen folder is stored only if it is a directory after mkdirs.
            // Otherwise the fallback path is stored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                if (!file.exists() || !file.isDirectory()) {
                    file.mkdirs();
                }

                if (file.exists() && file.isDirectory()) {

                    SharedPreferences.Editor editor = context.getSharedPreferences("SMAPS", Context.MODE_PRIVATE).edit();
                    editor.putString("downloadPatch", maxFreeMemoryPath);
                    // Android applies clear() before the puts of the same commit, so the file is
                    // left holding only downloadPatch.
                    editor.clear().commit();
                } else {
                    SharedPreferences.Editor editor = context.getSharedPreferences("SMAPS", Context.MODE_PRIVATE).edit();
                    editor.putString("downloadPatch", path);
                    editor.clear().commit();
                }
            } else {

                // From KITKAT on, the fallback is stored only when the chosen folder exists but a
                // temp file cannot be created in it. In every other case the chosen path is
                // stored.
                if (file.exists() && file.isDirectory() && !SmartMapsApplication.isDirWritable(file)) {

                    SharedPreferences.Editor editor = context.getSharedPreferences("SMAPS", Context.MODE_PRIVATE).edit();
                    editor.putString("downloadPatch", path);
                    editor.clear().commit();
                } else {
                    SharedPreferences.Editor editor = context.getSharedPreferences("SMAPS", Context.MODE_PRIVATE).edit();
                    editor.putString("downloadPatch", maxFreeMemoryPath);
                    editor.clear().commit();
                }
            }
            // Used as the default below only if the stored key is missing.
            path = maxFreeMemoryPath;
        }

        downloadPath = sharedPreferences.getString("downloadPatch", path);
        notLikeThisApp = sharedPreferences.getBoolean("isNotLikeThisApp", false);
        rateUsPrompted = sharedPreferences.getBoolean("isRememberMeRateUs", false);
        runCount = sharedPreferences.getInt("countRunApp", 0);
        adsDisabled = sharedPreferences.getBoolean("disabledADS", false);

        try {
            // A missing key gives "{}", an empty catalogue. Malformed JSON is only logged, and
            // mapJson keeps its previous value.
            mapJson = new JSONObject(jsonSharedPreferences.getString("JSON_SMAPS", "{}"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the six plain settings in one synchronous commit. Because clear() is applied before
     * the puts, any other key in "SMAPS" is dropped. mapJson is not written here.
     */
    public final void save(final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SMAPS", Context.MODE_PRIVATE).edit();
        editor.putString("downloadPatch", downloadPath);
        editor.putString("countrySelected", countrySelected);
        editor.putBoolean("isNotLikeThisApp", notLikeThisApp);
        editor.putBoolean("isRememberMeRateUs", rateUsPrompted);
        editor.putInt("countRunApp", runCount);
        editor.putBoolean("disabledADS", adsDisabled);

        editor.clear().commit();
    }

    /**
     * Upserts the catalogue entry under fileName lower-cased with Locale.US plus ".zip", for
     * example "Kyiv" becomes "kyiv.zip". Locale.US keeps the key the same whatever the device
     * language. An existing entry is updated in place, so any extra fields it holds survive while
     * the five fields are overwritten. The full catalogue is then committed as one string.
     */
    public final void putMapInfo(final Context context, final String filePrefix, final String pid, final float version, final String fileName, final String nameRu, final String nameUk) {
        try {
            JSONObject mapEntry = null;
            if (mapJson.optJSONObject(fileName.toLowerCase(Locale.US) + ".zip") != null) {
                mapEntry = mapJson.getJSONObject(fileName.toLowerCase(Locale.US) + ".zip");
            } else {
                mapEntry = new JSONObject();
            }
            mapEntry.put("pid", pid);
            mapEntry.put("v", version);
            mapEntry.put("filename", fileName);
            mapEntry.put("ru", nameRu);
            mapEntry.put("uk", nameUk);

            mapJson.put(fileName.toLowerCase(Locale.US) + ".zip", mapEntry);
            SharedPreferences.Editor jsonEditor = context.getSharedPreferences("JSON_SMAPS", Context.MODE_PRIVATE).edit();
            jsonEditor.putString("JSON_SMAPS", mapJson.toString());
            jsonEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * mapKey is used as the key exactly as given, so it must be the full stored key including
     * ".zip". Only an entry holding a JSON object is removed.
     */
    public final void removeMapInfo(final Context context, final String mapKey) {
        // The JSON file is rewritten only when an entry was actually removed.
        if (mapJson.optJSONObject(mapKey) != null) {
            mapJson.remove(mapKey);

            SharedPreferences.Editor jsonEditor = context.getSharedPreferences("JSON_SMAPS", Context.MODE_PRIVATE).edit();
            jsonEditor.putString("JSON_SMAPS", mapJson.toString());
            jsonEditor.commit();
        }
    }
}
