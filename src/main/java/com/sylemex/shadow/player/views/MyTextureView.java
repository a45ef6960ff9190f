/*
 * TextureView that wraps its SurfaceTexture in a Surface and passes it to a single
 * SurfaceCallback, listening to its own texture events from every constructor. A new texture
 * replaces and releases any earlier Surface, and destruction notifies the callback before
 * releasing. A callback set after the texture exists gets the current Surface at once. Size
 * changes and frame updates are ignored, so onSurfaceChanged is never called from here.
 */
package com.sylemex.shadow.player.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

public class MyTextureView extends TextureView implements TextureView.SurfaceTextureListener, SurfaceProvider {

    /**
     * Owned by this view: created in onSurfaceTextureAvailable and released when it is replaced or
     * the texture is destroyed.
     */
    private Surface surface;
    private SurfaceCallback callback;

    public MyTextureView(Context context) {
        super(context);
        this.setSurfaceTextureListener(this);
    }

    public MyTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setSurfaceTextureListener(this);
    }

    public MyTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setSurfaceTextureListener(this);
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Release the previous surface
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }

        // Create & give surface
        this.surface = new Surface(surfaceTexture);
        if (this.callback != null) {
            this.callback.onSurfaceReady(this.surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (this.callback != null) {
            this.callback.onSurfaceDestroyed();
        }
        if(this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // Returning true lets the view release the SurfaceTexture; the wrapping Surface is
        // released here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void setCallback(SurfaceCallback callback) {
        this.callback = callback;

        // Already rendering, re-give the surface
        if (this.surface != null) {
            this.callback.onSurfaceReady(this.surface);
        }
    }
}
