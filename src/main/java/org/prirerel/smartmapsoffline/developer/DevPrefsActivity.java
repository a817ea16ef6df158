/*
 * Shows the developer settings screen from the devpref XML and, for each of five checkbox keys
 * shared with DevPrefs, attaches a listener that writes the new value through the matching
 * DevPrefs setter. Returning true from each listener lets the checkbox also save the value itself,
 * so the flag ends up written to the same key twice.
 */
package org.prirerel.smartmapsoffline.developer;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.prirerel.smartmapsoffline.R;

public class DevPrefsActivity extends PreferenceActivity {

    /**
     * Created in onCreate and used only by the listeners below.
     */
    private DevPrefs devPrefs;

    private CheckBoxPreference androidLocationPref;
    private CheckBoxPreference googleLocationPref;
    private CheckBoxPreference smartLocationPref;
    private CheckBoxPreference widgetDirectionPref;
    private CheckBoxPreference widgetDistancePref;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devPrefs = new DevPrefs();
        // The checkboxes keep their state in the same "devpref" file that DevPrefs reads.
        getPreferenceManager().setSharedPreferencesName("devpref");
        // Must run after the file name is set, or the checkboxes would bind to the app's default
        // preferences file.
        addPreferencesFromResource(R.xml.devpref);

		// findPreference returns null when the XML has no preference with that key, which is why
		// each listener is attached only after a null check.
		androidLocationPref = (CheckBoxPreference) findPreference(DevPrefs.ANDROID_LOCATION);
		googleLocationPref = (CheckBoxPreference) findPreference(DevPrefs.GOOGLE_LOCATION);
		smartLocationPref = (CheckBoxPreference) findPreference(DevPrefs.SMART_LOCATION);
		widgetDirectionPref = (CheckBoxPreference) findPreference(DevPrefs.WIDGET_DIRECTION);
		widgetDistancePref = (CheckBoxPreference) findPreference(DevPrefs.WIDGET_DISTANCE);

		if (androidLocationPref != null) {
			androidLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A CheckBoxPreference passes its new checked state as a Boolean, so the cast
                    // holds here.
                    boolean value = ((Boolean) newValue).booleanValue();
                    // DevPrefs methods are static; the instance only serves as the path to them.
                    devPrefs.setAndroidLocation(DevPrefsActivity.this, value);
                    // Returning false would keep the box in its old state even though DevPrefs
                    // already saved the new value.
                    return true;
                }
            });
		}

		if (googleLocationPref != null) {
			googleLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = ((Boolean) newValue).booleanValue();
                    devPrefs.setGoogleLocation(DevPrefsActivity.this, value);
                    return true;
                }
            });
		}

		if (smartLocationPref != null) {
			smartLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = ((Boolean) newValue).booleanValue();
                    devPrefs.setSmartLocation(DevPrefsActivity.this, value);
                    return true;
                }
            });
		}

		if (widgetDirectionPref != null) {
			widgetDirectionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = ((Boolean) newValue).booleanValue();
                    devPrefs.setWidgetDirection(DevPrefsActivity.this, value);
                    return true;
                }
            });
		}

		if (widgetDistancePref != null) {
			widgetDistancePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = ((Boolean) newValue).booleanValue();
                    devPrefs.setWidgetDistance(DevPrefsActivity.this, value);
                    return true;
                }
            });
		}

	}

}
