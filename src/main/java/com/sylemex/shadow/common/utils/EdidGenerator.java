/*
 * Builds a byte array in native code through a handle. Construction creates the native object,
 * setScreenSize and addResolution feed it and return this for chaining, and build returns the
 * bytes. build clears the handle, so each generator is single-use, and every call after build, or
 * after construction returned 0, throws IllegalStateException.
 */
package com.sylemex.shadow.common.utils;

public class EdidGenerator {
  private long handle = 0;

  private native void AddResolutionNative(long handle, int width, int height, float rate);

  private native long ConstructNative();

  private native byte[] BuildNative(long handle);

  private native void SetScreenSizeNative(long handle, int width, int height);

  public EdidGenerator() {
    handle = ConstructNative();
  }

  public EdidGenerator setScreenSize(int width, int height) {
    if (handle == 0) {
      throw new IllegalStateException();
    }
    SetScreenSizeNative(handle, width, height);
    return this;
  }

  public EdidGenerator addResolution(int width, int height, float rate) {
    if (handle == 0) {
      throw new IllegalStateException();
    }
    AddResolutionNative(handle, width, height, rate);
    return this;
  }

  public byte[] build() {
    if (handle == 0) {
      throw new IllegalStateException();
    }
    byte[] b = BuildNative(handle);
    handle = 0;
    return b;
  }
}
