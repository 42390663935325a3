package com.selvirex.sofawars;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preference screen. Opening it writes the defaults of res/xml/preferences into the default
 * preferences, the same defaults the code reads them with.
 */
public class Settings extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

}
