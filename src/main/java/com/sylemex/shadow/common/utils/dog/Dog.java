package com.sylemex.shadow.common.utils.dog;

import timber.log.Timber;

/**
 * The app's logging facade. Every call is handed on to Timber, so a line goes to each tree that
 * has been buried (planted) and to none once the last tree is unburied.
 */
public final class Dog {
  private final String tag;

  private Dog(String tag) {
    this.tag = tag;
  }

  public static void v(String message) {
    Timber.v(message);
  }

  public static void d(String message) {
    Timber.d(message);
  }

  public static void i(String message) {
    Timber.i(message);
  }

  public static void w(String message) {
    Timber.w(message);
  }

  /**
   * Args, when given, fill the message's format specifiers; without args the message is kept as is.
   */
  public static void e(String message, Object... args) {
    Timber.e(message, args);
  }

  public static void e(Throwable t) {
    Timber.e(t);
  }

  public static void e(Throwable t, String message) {
    Timber.e(t, message);
  }

  public static void bury(Timber.Tree tree) {
    Timber.plant(tree);
  }

  public static void unbury(Timber.Tree tree) {
    Timber.uproot(tree);
  }

  /**
   * A logger whose lines carry the given tag, e.g. Dog.tag("OkHttp").log(line).
   */
  public static Dog tag(String tag) {
    return new Dog(tag);
  }

  public void log(String message) {
    Timber.tag(tag).d(message);
  }

  /**
   * Writes each line to android.util.Log.
   */
  public static class ConsoleTree extends Timber.DebugTree {
  }
}
