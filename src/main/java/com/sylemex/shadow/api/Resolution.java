/*
 * Immutable pair of dimensions plus a float rate, normalised so the order in which the two
 * dimensions are passed does not matter.
 */
package com.sylemex.shadow.api;

public class Resolution {
    public final int width;
    public final int height;
    public final float rate;

    // The larger dimension is always stored as the width.
    public Resolution(int width, int height, float rate) {
        // For example, (720, 1280, 60f) is stored as width 1280 and height 720.
        this.width = Math.max(width, height);
        this.height = Math.min(width, height);
        this.rate = rate;
    }

    @Override
    public String toString() {
        return "Resolution{" +
            "width=" + width +
            ", height=" + height +
            ", rate=" + rate +
            '}';
    }
}
