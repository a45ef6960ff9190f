package com.sylemex.shadow.common.utils.dog;

import android.util.Log;

import timber.log.Timber;

/**
 * The release builds' tree: keeps only warnings and errors and writes them to android.util.Log;
 * verbose, debug and info lines are dropped.
 */
public class ReleaseTree extends Timber.Tree {

  @Override
  protected boolean isLoggable(String tag, int priority) {
    return priority >= Log.WARN;
  }

  @Override
  protected void log(int priority, String tag, String message, Throwable t) {
    Log.println(priority, tag != null ? tag : "Dog", message);
  }
}
