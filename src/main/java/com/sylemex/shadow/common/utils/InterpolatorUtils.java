/*
 * Loads the platform's fast-out-slow-in interpolator the first time it is asked for, then returns
 * that one cached instance on every later call, whatever context is passed.
 */
package com.sylemex.shadow.common.utils;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class InterpolatorUtils {
  private static Interpolator interpolator;

  public static Interpolator getInterpolator(Context context) {
    if (interpolator == null) {
      interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in);
    }
    return interpolator;
  }
}
