/*
 * Contract the surface views share: a view reports the Surface it renders into to one callback,
 * which learns when that surface is ready, changed and destroyed.
 */
package com.sylemex.shadow.player.views;

import android.support.annotation.NonNull;
import android.view.Surface;

public interface SurfaceProvider {

    void setCallback(SurfaceCallback callback);

    interface SurfaceCallback {
        void onSurfaceReady(@NonNull Surface surface);
        void onSurfaceChanged(@NonNull Surface surface, int format, int width, int height);
        void onSurfaceDestroyed();
    }
}
