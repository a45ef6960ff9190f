/*
 * Sets up the app at startup: it loads preference defaults, builds the dependency-injection
 * component and injects its preference store, then plants a file-logging Timber tree if a stored
 * flag is on. It keeps listening to preference changes so that the same FileLogTree instance can
 * be planted or uprooted while the app runs, and it stops listening on terminate. Subclasses
 * extend onCreate to add their own trees.
 */
package com.sylemex.shadow;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sylemex.shadow.common.component.AppComponent;
import com.sylemex.shadow.common.component.ShadowComponent;
import com.sylemex.shadow.common.module.AppModule;
import com.sylemex.shadow.common.utils.PreferenceStore;
import com.sylemex.shadow.common.utils.dog.FileLogTree;
import com.sylemex.shadow.player.audio.AudioEngine;

import timber.log.Timber;

public abstract class BaseApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
    PreferenceStore preferences;
    private ShadowComponent component;
    private FileLogTree fileLogTree;

    /**
     * Casts the application context, so it throws ClassCastException if the running application
     * does not extend this class.
     */
    public static BaseApplication get(Context context) {
        return (BaseApplication) context.getApplicationContext();
    }

    public ShadowComponent getComponent() {
        return component;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With readAgain false, the defaults from the XML are written only once, so later changes
        // made by the user are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        component = AppComponent.builder()
                .appModule(new AppModule(this))
                .build();

        // Fills `preferences`, which must happen before it is read below.
        component.inject(this);

        // Created whether or not logging to file is on, so the listener can later plant and uproot
        // this one instance.
        fileLogTree = new FileLogTree(this);
        if (preferences.getBoolean("pref_key_log_to_file_enabled", false)) {
            Timber.v("Write to file enabled");
            Timber.plant(fileLogTree);
        }

        preferences.registerListener(this);

        AudioEngine.initDeviceProperties(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_key_log_to_file_enabled".equals(key)) {
            boolean enabled = sharedPreferences.getBoolean("pref_key_log_to_file_enabled", false);
            if (enabled) {
                Timber.v("Write to file enabled");
                Timber.plant(fileLogTree);
            } else {
                Timber.v("Write to file disabled");
                Timber.uproot(fileLogTree);
            }
        }
    }

    @Override
    public void onTerminate() {
        preferences.unregisterListener(this);
        super.onTerminate();
    }

}
