package org.prirerel.smartmapsoffline;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The map's settings screen. It writes the default preferences, which the map reads again when it
 * is shown next.
 */
public class QuickPrefsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.prefs_title);
        addPreferencesFromResource(R.xml.quickprefs);
    }
}
