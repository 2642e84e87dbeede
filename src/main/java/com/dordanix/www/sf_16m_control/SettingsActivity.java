package com.dordanix.www.sf_16m_control;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the preferences that every screen reads through PreferenceManager's default shared
 * preferences. Back returns to MainActivity, whose onStart applies the new values.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
