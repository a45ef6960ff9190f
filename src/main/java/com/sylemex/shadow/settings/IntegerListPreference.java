package com.sylemex.shadow.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose entry values are numbers, stored as an int so that readers can call
 * getInt on its key.
 */
public class IntegerListPreference extends ListPreference {

    public IntegerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }

    /**
     * Only asked for a value that has been stored, so the default is not read.
     */
    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return String.valueOf(getPersistedInt(0));
    }
}
