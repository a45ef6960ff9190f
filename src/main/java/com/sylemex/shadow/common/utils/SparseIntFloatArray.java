package com.sylemex.shadow.common.utils;

import android.util.SparseArray;

/**
 * Maps int keys to float values; a key never put reads as 0 or as the default given.
 */
public class SparseIntFloatArray {
  private final SparseArray<Float> values = new SparseArray<>();

  public void put(int key, float value) {
    values.put(key, value);
  }

  public float get(int key) {
    return get(key, 0f);
  }

  public float get(int key, float valueIfKeyNotFound) {
    Float value = values.get(key);
    return value != null ? value : valueIfKeyNotFound;
  }
}
