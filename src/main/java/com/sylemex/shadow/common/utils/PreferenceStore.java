/*
 * Thin wrapper over the app's default SharedPreferences for int, string and boolean values,
 * removal and change listeners. Every write uses its own editor and apply, which updates memory at
 * once and saves to disk in the background, so a read right after a write sees the new value.
 */
package com.sylemex.shadow.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {
  private final SharedPreferences preferences;

  public PreferenceStore(Context context) {
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public int getInt(String key, int defaultValue) {
    return preferences.getInt(key, defaultValue);
  }

  public String getString(String key, String defaultValue) {
    return preferences.getString(key, defaultValue);
  }

  /**
   * SharedPreferences holds listeners weakly, so the caller must keep its own reference or the
   * listener can stop firing.
   */
  public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
    preferences.registerOnSharedPreferenceChangeListener(listener);
  }

  public void remove(String key) {
    preferences.edit().remove(key).apply();
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return preferences.getBoolean(key, defaultValue);
  }

  public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
    preferences.unregisterOnSharedPreferenceChangeListener(listener);
  }

  public void putInt(String key, int value) {
    preferences.edit().putInt(key, value).apply();
  }

  public void putString(String key, String value) {
    preferences.edit().putString(key, value).apply();
  }

  public void putBoolean(String key, boolean value) {
    preferences.edit().putBoolean(key, value).apply();
  }
}
