/*
 * Copies settings from the older AppPreferences object and two SharedPreferences files into key
 * and value rows of the UserSettings table. Each key is written only when no row with that key
 * exists yet, so a second run leaves rows already present untouched. Text values are skipped when
 * empty, while the run counter and the three flags are always copied, even when they hold 0 or
 * false. The JSON_SMAPS entry is parsed before copying, so only text that parses as a JSON object
 * reaches the jsonMaps row. Favorites are copied as raw text. The key names match the ones
 * SettingsStore reads.
 */
package org.prirerel.smartmapsoffline.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.List;

import org.json.JSONObject;
import org.prirerel.smartmapsoffline.AppPreferences;

public class LegacyMigration {

    public static void migrateLegacyPreferences(Context context) {
        // Values come from the AppPreferences singleton; the two SharedPreferences files are read
        // straight from the context further down.
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        UserSettings userSetting = new UserSettings();
        String downloadPath = appPreferences.downloadPath;
        // An empty or null path means there is nothing to migrate, so no downloadPatch row is
        // created here.
        if (!TextUtils.isEmpty(downloadPath)) {
            List<UserSettings> list = new Select().from(UserSettings.class).where(Condition.column("key").eq("downloadPatch")).queryList();
            // Only a list that is present and empty leads to an insert; one or more existing rows
            // keep their value.
            if (list != null && list.size() == 0) {
                userSetting.key = "downloadPatch";
                userSetting.value = downloadPath;
                userSetting.save();
            }
        }
        String selectedCountry = appPreferences.countrySelected;
        if (!TextUtils.isEmpty(selectedCountry)) {
            List<UserSettings> list = new Select().from(UserSettings.class).where(Condition.column("key").eq("countrySelected")).queryList();
            if (list != null && list.size() == 0) {
                userSetting.key = "countrySelected";
                userSetting.value = selectedCountry;
                userSetting.save();
            }
        }
        // Numbers and flags have no empty state, so a stored 0 or false is migrated as "0" or
        // "false".
        int runCount = appPreferences.runCount;
        List<UserSettings> list = new Select().from(UserSettings.class).where(Condition.column("key").eq("countRunApp")).queryList();
        if (list != null && list.size() == 0) {
            userSetting.key = "countRunApp";
            userSetting.value = Integer.toString(runCount);
            userSetting.save();
        }
        boolean rateUsPrompted = appPreferences.rateUsPrompted;
        List<UserSettings> list1 = new Select().from(UserSettings.class).where(Condition.column("key").eq("isRememberMeRateUs")).queryList();
        if (list1 != null && list1.size() == 0) {
            userSetting.key = "isRememberMeRateUs";
            userSetting.value = Boolean.toString(rateUsPrompted);
            userSetting.save();
        }
        boolean notLikeThisApp = appPreferences.notLikeThisApp;
        List<UserSettings> list2 = new Select().from(UserSettings.class).where(Condition.column("key").eq("isNotLikeThisApp")).queryList();
        if (list2 != null && list2.size() == 0) {
            userSetting.key = "isNotLikeThisApp";
            userSetting.value = Boolean.toString(notLikeThisApp);
            userSetting.save();
        }
        boolean adsDisabled = appPreferences.adsDisabled;
        List<UserSettings> list3 = new Select().from(UserSettings.class).where(Condition.column("key").eq("disabledADS")).queryList();
        if (list3 != null && list3.size() == 0) {
            userSetting.key = "disabledADS";
            userSetting.value = Boolean.toString(adsDisabled);
            userSetting.save();
        }

        // The legacy file and the key inside it share the name JSON_SMAPS.
        SharedPreferences legacyJsonPreferences = context.getSharedPreferences("JSON_SMAPS", Context.MODE_PRIVATE);
        JSONObject mapsJson = null;
        try {
            // When the key is missing, or its text fails to parse, mapsJson stays null and no
            // jsonMaps row is written.
            if (legacyJsonPreferences.contains("JSON_SMAPS")) {
                mapsJson = new JSONObject(legacyJsonPreferences.getString("JSON_SMAPS", "{}"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mapsJson != null) {
            List<UserSettings> list4 = new Select().from(UserSettings.class).where(Condition.column("key").eq("jsonMaps")).queryList();
            if (list4 != null && list4.size() == 0) {
                userSetting.key = "jsonMaps";
                // toString re-serialises the parsed object, so the stored text is JSON that
                // SettingsStore can parse again.
                userSetting.value = mapsJson.toString();
                userSetting.save();
            }
        }

        SharedPreferences poiApp = context.getSharedPreferences("POI_APP", Context.MODE_PRIVATE);
        // Favorites are copied only when the key exists and holds a non-empty string; the text is
        // not checked.
        if (poiApp.contains("POI_Favorite")) {
            String jsonFavoriteArray = poiApp.getString("POI_Favorite", null);
            if (!TextUtils.isEmpty(jsonFavoriteArray)) {
                List<UserSettings> list4 = new Select().from(UserSettings.class).where(Condition.column("key").eq("jsonFavorites")).queryList();
                if (list4 != null && list4.size() == 0) {
                    userSetting.key = "jsonFavorites";
                    userSetting.value = jsonFavoriteArray;
                    userSetting.save();
                }
            }
        }
    }

}
