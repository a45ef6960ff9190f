package com.sylemex.shadow.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.sylemex.shadow.api.Resolution;

public class DisplayUtils {

  /**
   * Converts density-independent pixels to whole pixels, e.g. 5 dp at 320 dpi is 10 px.
   * @param context - The context of which to read the display density
   * @param valueInDp - The value in dp
   * @return - The value in pixels, rounded
   */
  public static int dpToPx(Context context, float valueInDp) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return Math.round(valueInDp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
  }

  /**
   * Returns the physical display size in pixels and its refresh rate.
   * @param activity - The activity of which to fetch the display
   * @return - Resolution
   */
  public static Resolution getPhysicalDisplayMode(Activity activity) {
    // Physical sizes ignore the current orientation and any system bars.
    Display display = activity.getWindowManager().getDefaultDisplay();
    int width, height;
    float rate;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Newer API
      Display.Mode displayMode = display.getMode();
      width = displayMode.getPhysicalWidth();
      height = displayMode.getPhysicalHeight();
      rate = displayMode.getRefreshRate();
    } else {
      // Older API
      Point realSize = new Point();
      display.getRealSize(realSize);
      width = realSize.x;
      height = realSize.y;
      rate = display.getRefreshRate();
    }

    return new Resolution(width, height, rate);
  }

  /**
   * Return the best resolution to set the stream at.
   * @param activity The activity of which to fetch the display
   * @return Resolution
   */
  public static Resolution getBestDisplayMode(Activity activity) {
    int width, height;
    float rate;

    Display display = activity.getWindowManager().getDefaultDisplay();

    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Display.Mode mode = display.getMode();
      // Width is squared here and height is unused, so pixel count is only approximated.
      double bestResWeight = mode.getPhysicalWidth() * mode.getPhysicalWidth() * mode.getRefreshRate();

      // Pick the highest resolution and refresh rate combination
      for (Display.Mode supportedMode : display.getSupportedModes()) {
        // Only modes at least as large in both dimensions as the current one count, so a
        // same-size mode with a faster rate can win, as in the branch below.
        if (supportedMode.getPhysicalWidth() >= mode.getPhysicalWidth() &&
            supportedMode.getPhysicalHeight() >= mode.getPhysicalHeight()) {
          double resWeight = supportedMode.getPhysicalWidth() * supportedMode.getPhysicalWidth() * supportedMode.getRefreshRate();
          // With a tie, the later mode in the list wins.
          if (resWeight >= bestResWeight) {
            bestResWeight = resWeight;
            mode = supportedMode;
          }
        }
      }
      width = mode.getPhysicalWidth();
      height = mode.getPhysicalHeight();
      rate = mode.getRefreshRate();
    } else {
      // Before API 23 only the refresh rate is raised; the size is the app's window size, not the
      // physical panel.
      rate = display.getRefreshRate();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        //noinspection ConstantConditions
        for (float displayRate : display.getSupportedRefreshRates()) {
          if (displayRate > rate) {
            rate = displayRate;
          }
        }
      }

      width = metrics.widthPixels;
      height = metrics.heightPixels;
    }

    return new Resolution(width, height, rate);
  }
}
