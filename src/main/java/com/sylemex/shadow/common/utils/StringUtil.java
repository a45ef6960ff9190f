package com.sylemex.shadow.common.utils;

import android.support.annotation.Keep;

import java.io.UnsupportedEncodingException;

@Keep
public class StringUtil {
  @Keep
  public static String toUtf8(byte[] bytes) {
    // This text is returned only if UTF-8 were unavailable.
    String out = "Encoding not found";
    try {
      out = new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Intentionally ignored here, as UTF-8 requested here always exists
    }
    return out;
  }
}
