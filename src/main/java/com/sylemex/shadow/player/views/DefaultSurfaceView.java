/*
 * SurfaceView that passes its holder's Surface to a single SurfaceCallback and registers itself as
 * the holder callback in every constructor. The surface is kept from creation until destruction,
 * so a callback set later still gets onSurfaceReady at once, while changes and destruction are
 * forwarded as they happen.
 */
package com.sylemex.shadow.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class DefaultSurfaceView extends SurfaceView implements SurfaceHolder.Callback, SurfaceProvider {

    /**
     * Non-null from surfaceCreated until surfaceDestroyed; setCallback uses it to tell whether
     * rendering has already started.
     */
    private Surface surface;
    private SurfaceCallback callback;

    public DefaultSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public DefaultSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public DefaultSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    @Override
    public void setCallback(SurfaceCallback callback) {
        this.callback = callback;

        // Already rendering, re-give the surface
        if (this.surface != null) {
            this.callback.onSurfaceReady(this.surface);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The holder's surface is read again here so the stored reference always matches the one
        // passed to the callback.
        this.surface = surfaceHolder.getSurface();
        if (callback != null) {
            callback.onSurfaceChanged(this.surface, format, width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surface = surfaceHolder.getSurface();
        if (callback != null) {
            callback.onSurfaceReady(this.surface);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The callback is told before the release, so it can stop drawing while the surface is
        // still valid.
        if (callback != null) {
            callback.onSurfaceDestroyed();
        }

        // Release
        this.surface.release();
        this.surface = null;
    }
}
