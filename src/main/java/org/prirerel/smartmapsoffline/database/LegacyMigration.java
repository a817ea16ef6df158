package org.prirerel.smartmapsoffline.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.raizlabs.android.dbflow.e.b.f;

import java.util.List;

import org.json.JSONObject;
import org.prirerel.smartmapsoffline.AppPreferences;

/**
 * Copies old preference values into UserSettings. Each key is written only when the list for that
 * key is empty, so a repeated run adds nothing for keys already present.
 */
public class LegacyMigration {

    public static void migrateLegacyPreferences(Context context) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // One object is reused for every key; key and value are overwritten before each lc call.
        UserSettings userSetting = new UserSettings();
        String downloadPath = appPreferences.downloadPath;
        if (!TextUtils.isEmpty(downloadPath)) {
            List<UserSettings> list = new f().u(UserSettings.class).b(com.raizlabs.android.dbflow.e.a.b.D("key").ba("downloadPatch")).kU();
            if (list != null && list.size() == 0) {
                userSetting.key = "downloadPatch";
                userSetting.value = downloadPath;
                userSetting.lc();
            }
        }
        String selectedCountry = appPreferences.countrySelected;
        if (!TextUtils.isEmpty(selectedCountry)) {
            List<UserSettings> list = new f().u(UserSettings.class).b(com.raizlabs.android.dbflow.e.a.b.D("key").ba("countrySelected")).kU();
            if (list != null && list.size() == 0) {
                userSetting.key = "countrySelected";
                userSetting.value = selectedCountry;
                userSetting.lc();
            }
        }
        // The run count and the three flags are copied even when they hold default values. The
        // path and country are copied only when their text is non-empty.
        int runCount = appPreferences.runCount;
        List<UserSettings> list = new f().u(UserSettings.class).b(com.raizlabs.android.dbflow.e.a.b.D("key").ba("countRunApp")).kU();
        if (list != null && list.size() == 0) {
            userSetting.key = "countRunApp";
            userSetting.value = Integer.toString(runCount);
            userSetting.lc();
        }
        boolean rateUsPrompted = appPreferences.rateUsPrompted;
        List<UserSettings> list1 = new f().u(UserSettings.class).b(com.raizlabs.android.dbflow.e.a.b.D("key").ba("isRememberMeRateUs")).kU();
        if (list1 != null && list1.size() == 0) {
            userSetting.key = "isRememberMeRateUs";
            userSetting.value = Boolean.toString(rateUsPrompted);
            userSetting.lc();
        }
        boolean notLikeThisApp = appPreferences.notLikeThisApp;
        List<UserSettings> list2 = new f().u(UserSettings.class).b(com.raizlabs.android.dbflow.e.a.b.D("key").ba("isNotLikeThisApp")).kU();
        if (list2 != null && list2.size() == 0) {
            userSetting.key = "isNotLikeThisApp";
            userSetting.value = Boolean.toString(notLikeThisApp);
            userSetting.lc();
        }
        boolean adsDisabled = appPreferences.adsDisabled;
        List<UserSettings> list3 = new f().u(UserSettings.class).b(com.raizlabs.android.dbflow.e.a.b.D("key").ba("disabledADS")).kU();
        if (list3 != null && list3.size() == 0) {
            userSetting.key = "disabledADS";
            userSetting.value = Boolean.toString(adsDisabled);
            userSetting.lc();
        }

        SharedPreferences legacyJsonPreferences = context.getSharedPreferences("JSON_SMAPS", Context.MODE_PRIVATE);
        JSONObject mapsJson = null;
        // The stored maps text is parsed first, and malformed text leaves mapsJson null so nothing
        // is copied. Valid text is stored in its re-serialized form.
        try {
            if (legacyJsonPreferences.contains("JSON_SMAPS")) {
                mapsJson = new JSONObject(legacyJsonPreferences.getString("JSON_SMAPS", "{}"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mapsJson != null) {
            List<UserSettings> list4 = new f().u(UserSettings.class).b(com.raizlabs.android.dbflow.e.a.b.D("key").ba("jsonMaps")).kU();
            if (list4 != null && list4.size() == 0) {
                userSetting.key = "jsonMaps";
                userSetting.value = mapsJson.toString();
                userSetting.lc();
            }
        }

        SharedPreferences poiApp = context.getSharedPreferences("POI_APP", Context.MODE_PRIVATE);
        if (poiApp.contains("POI_Favorite")) {
            // Favorites are copied as raw text without parsing; getFavorites later returns null
            // for content it cannot parse.
            String jsonFavoriteArray = poiApp.getString("POI_Favorite", null);
            if (!TextUtils.isEmpty(jsonFavoriteArray)) {
                List<UserSettings> list4 = new f().u(UserSettings.class).b(com.raizlabs.android.dbflow.e.a.b.D("key").ba("jsonFavorites")).kU();
                if (list4 != null && list4.size() == 0) {
                    userSetting.key = "jsonFavorites";
                    userSetting.value = jsonFavoriteArray;
                    userSetting.lc();
                }
            }
        }
    }

}
