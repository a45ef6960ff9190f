package com.sylemex.shadow.testing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.sylemex.shadow.R;
import com.sylemex.shadow.api.VmConfig;
import com.sylemex.shadow.player.PlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for a streaming player: a direct (bypass) session on the cloud stand-in's VM at
 * a port offset, whose video view the host hands a surface (a Surface over a SurfaceTexture).
 */
public final class Stream {

    private Stream() {
    }

    /**
     * Starts the player and waits until its input engine has the video format and the ready
     * decoder has hidden the state text.
     */
    public static ActivityController<PlayerActivity> start(int offset) {
        int mark = Cloud.mark();
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        PlayerActivity.start(caller, VmConfig.create("Local", "127.0.0.1", offset), true);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        View video = videoView(player.get());
        Surface surface = new Surface(new SurfaceTexture(0));
        if (video instanceof TextureView) {
            ((TextureView) video).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        } else {
            for (SurfaceHolder.Callback callback : holder(video).getCallbacks()) {
                callback.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
                    @Override
                    public Surface getSurface() {
                        return surface;
                    }
                });
            }
        }
        Cloud.await(mark, "^input " + offset + " video ");
        View state = player.get().findViewById(R.id.player_state);
        Host.idleUntil(() -> state.getVisibility() != View.VISIBLE, "the decoder");
        return player;
    }

    /** Takes the surface away as the host does, then destroys the player. */
    public static void stop(ActivityController<PlayerActivity> player) {
        View video = videoView(player.get());
        if (video instanceof TextureView) {
            ((TextureView) video).getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        } else {
            for (SurfaceHolder.Callback callback : holder(video).getCallbacks()) {
                callback.surfaceDestroyed(holder(video));
            }
        }
        player.pause().stop().destroy();
        Host.idle();
    }

    public static View videoView(PlayerActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.player_video_frame)).getChildAt(0);
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(View video) {
        return shadowOf((SurfaceView) video).getFakeSurfaceHolder();
    }
}
