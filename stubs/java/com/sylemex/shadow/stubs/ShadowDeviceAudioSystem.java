package com.sylemex.shadow.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * Stand-in for the device's audio output: a Robolectric shadow of android.media.AudioSystem, on top
 * of Robolectric's own (which keeps everything else it answers). Under the host the natives behind
 * AudioManager.getProperty(PROPERTY_OUTPUT_SAMPLE_RATE / PROPERTY_OUTPUT_FRAMES_PER_BUFFER) answer
 * 0, so getProperty returns null and AudioEngine.initDeviceProperties (run from
 * BaseApplication.onCreate) cannot parse it. Here the primary output is a plain device's:
 * 48000 Hz with 256 frames per buffer.
 */
@Implements(className = "android.media.AudioSystem", isInAndroidSdk = false)
public class ShadowDeviceAudioSystem extends ShadowAudioSystem {

    private static final int PRIMARY_OUTPUT_SAMPLING_RATE = 48000;
    private static final int PRIMARY_OUTPUT_FRAME_COUNT = 256;

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return PRIMARY_OUTPUT_SAMPLING_RATE;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return PRIMARY_OUTPUT_FRAME_COUNT;
    }
}
