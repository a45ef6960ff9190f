package com.sylemex.shadow.common.utils.dog;

import android.util.Log;

import timber.log.Timber;

/**
 * The release builds' tree: keeps only warnings and errors and writes them to android.util.Log;
 * verbose, debug and info lines are dropped.
 */
public class ReleaseTree extends Timber.DebugTree {

  @Override
  protected boolean isLoggable(String tag, int priority) {
    return priority >= Log.WARN;
  }
}
