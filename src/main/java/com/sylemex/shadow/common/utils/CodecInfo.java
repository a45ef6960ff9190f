/*
 * Immutable holder for one codec's name, capabilities and size limits, built only through
 * newInstance and printed by toString. @Keep stops code shrinking from removing or renaming the
 * class and its fields.
 */
package com.sylemex.shadow.common.utils;

import android.support.annotation.Keep;

@Keep
public final class CodecInfo {
  @Keep
  public final String name;
  @Keep
  public final boolean adaptive;
  @Keep
  public final int maxInputSize;
  @Keep
  public final boolean autoFrc;
  @Keep
  public final boolean tunneled;
  @Keep
  public final int maxWidth;
  @Keep
  public final int maxHeight;
  @Keep
  public final boolean isRateSupported;

  /**
   * The arguments come in a different order from the fields: tunneled comes before maxInputSize,
   * so callers must follow this signature, not the field list.
   */
  private CodecInfo(String name, boolean adaptive, boolean tunneled, int maxInputSize,
                    boolean autoFrc, int maxWidth, int maxHeight, boolean isRateSupported) {
    this.name = name;
    this.adaptive = adaptive;
    this.maxInputSize = maxInputSize;
    this.autoFrc = autoFrc;
    this.tunneled = tunneled;
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
    this.isRateSupported = isRateSupported;
  }

  /**
   * maxHeight arrives boxed and is unboxed into the int field.
   */
  public static CodecInfo newInstance(String name, boolean adaptive, boolean tunneled,
                                      int maxInputSize, boolean autoFrc, int maxWidth,
                                      Integer maxHeight, boolean isRateSupported) {
    return new CodecInfo(name, adaptive, tunneled, maxInputSize, autoFrc, maxWidth,
        maxHeight, isRateSupported);
  }

  @Override
  public String toString() {
    return "CodecInfo{" +
        "name='" + name + '\'' +
        ", adaptive=" + adaptive +
        ", maxInputSize=" + maxInputSize +
        ", autoFrc=" + autoFrc +
        ", tunneled=" + tunneled +
        ", maxWidth=" + maxWidth +
        ", maxHeight=" + maxHeight +
        ", isRateSupported=" + isRateSupported +
        '}';
  }


}
