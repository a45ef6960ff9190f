/*
 * Supplies a new PreferenceStore for the given Context on every call, with no caching.
 */
package com.sylemex.shadow.common.module;

import android.content.Context;

import com.sylemex.shadow.common.utils.PreferenceStore;

public class PreferencesModule {

    PreferenceStore providePreferences(Context context) {
        return new PreferenceStore(context);
    }
}
