package org.prirerel.smartmapsoffline;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.prirerel.smartmapsoffline.database.SettingsStore;

/**
 * The map's settings screen. It writes the default preferences, which the map reads again when it
 * is shown next; the direction mode is kept in the settings store.
 */
public class QuickPrefsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.prefs_title);
        addPreferencesFromResource(R.xml.quickprefs);

        final SettingsStore settingsStore = SettingsStore.getInstance(this);
        CheckBoxPreference directionMode = (CheckBoxPreference) findPreference("directionMode");
        directionMode.setChecked(settingsStore.directionMode);
        directionMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsStore.directionMode = (Boolean) newValue;
                settingsStore.persistValue("directionMode", Boolean.toString(settingsStore.directionMode));
                return true;
            }
        });
    }
}
