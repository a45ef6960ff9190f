package com.sylemex.shadow.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Identifies this installation to the API: a random UUID made on the first call and kept in its own
 * preferences file, so it stays the same across restarts until the app's data is cleared.
 */
public class DeviceIdentifier {
  private static final String PREFERENCES_NAME = "device_identifier";
  private static final String KEY_DEVICE_ID = "device_id";

  // Synchronized so that concurrent first requests do not each make a different id.
  public static synchronized String getDeviceId(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    String deviceId = preferences.getString(KEY_DEVICE_ID, null);
    if (deviceId == null) {
      deviceId = UUID.randomUUID().toString();
      preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }
    return deviceId;
  }
}
