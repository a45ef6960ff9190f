/*
 * Builds a device name and a semicolon-separated user agent from Build fields.
 */
package com.sylemex.shadow.common.utils;

import android.os.Build;
import android.text.TextUtils;

public class DeviceInfo {

  public static String getDeviceName() {
    String manufacturer = Build.BRAND;
    if (!TextUtils.isEmpty(manufacturer)) {
      // Only the first character is upper-cased, e.g. brand "abc" and model "X-1" give "Abc X-1";
      // an empty brand becomes "Unknown".
      manufacturer = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);
    } else {
      manufacturer = "Unknown";
    }
    return manufacturer + " " + Build.MODEL;
  }

  public static String getUserAgent() {
    // Fields in order: platform, primary ABI, device name, SDK level as text and then as an int in
    // parentheses, and a fixed suffix.
    return "Android;" + Build.SUPPORTED_ABIS[0] + ";" + getDeviceName() + ";" + Build.VERSION.SDK + "(" + Build.VERSION.SDK_INT + ");1.0.6_Legacy#245";
  }
}
