package com.sylemex.shadow.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.sylemex.shadow.R;

/**
 * Shows the user settings of res/xml/preferences.xml; each change is written straight to the
 * default shared preferences, where BaseApplication and PlayerActivity listen for it.
 */
public class SettingsActivity extends PreferenceActivity {

    public static void start(Context context) {
        Intent starter = new Intent(context, SettingsActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection deprecation
        addPreferencesFromResource(R.xml.preferences);
    }
}
