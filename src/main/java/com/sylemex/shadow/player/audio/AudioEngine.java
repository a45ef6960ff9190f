/*
 * Wraps a native audio pipeline built from four objects, each held as a long handle: a decoder, a
 * player, a network channel and an engine. The constructor creates them in dependency order,
 * because the channel needs the decoder and player handles, and the engine needs the channel.
 * start and stop pass straight to the engine, and close frees all four handles in exactly the
 * reverse order. The device sample rate and buffer size are cached in statics by
 * initDeviceProperties and exposed through kept getters.
 */
package com.sylemex.shadow.player.audio;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.Keep;

import com.sylemex.shadow.api.VmConfig;

import java.io.Closeable;

public class AudioEngine implements Closeable {
    /**
     * -1 means the value has not been read yet; initDeviceProperties replaces it once with a
     * positive value.
     */
    private static int deviceSampleRate = -1;
    private static int deviceFramesPerBuffer = -1;

    private final long engineHandle;
    private final long channelHandle;
    private final long playerHandle;
    private final long decoderHandle;

    public AudioEngine(VmConfig config, boolean opus, boolean tunnelMode, AudioListener listener) {
        // The opus flag picks an Opus decoder; otherwise a passthrough decoder is used.
        decoderHandle = opus ? CreateOpusAudioDecoder() : CreatePassthroughAudioDecoder();
        playerHandle = CreateAudioPlayer();
        // Address and audio port come from the config, and the listener is handed to the channel
        // for stream callbacks.
        channelHandle = CreateChannel(config.ip, config.audioPort, decoderHandle, playerHandle, tunnelMode, listener);
        engineHandle = CreateEngine(channelHandle);
    }

    public interface AudioListener {
        @Keep
        void onAudioPlayerReady();
        @Keep
        void onAudioStreamError(int errno);
    }

    private static native long CreateAudioPlayer();
    private static native long CreatePassthroughAudioDecoder();
    private static native long CreateOpusAudioDecoder();

    private static native long CreateEngine(long channelHandle);
    private static native long CreateChannel(String ip, int port, long decoderHandle, long playHandle, boolean tunnelMode, AudioListener listener);

    private static native void Start(long engineHandle);
    private static native void Stop(long engineHandle);

    private static native void DestroyEngine(long engineHandle);
    private static native void DestroyChannel(long channelHandle);
    private static native void DestroyDecoder(long decoderHandle);
    private static native void DestroyPlayer(long playerHandle);

    public static void initDeviceProperties(Context context) {
        // Each value is read only while it is still negative, so repeat calls do not query
        // AudioManager again.
        if (deviceSampleRate < 0) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int sampleRate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            // A reported rate of 0 falls back to 44100; for example, "48000" parses to 48000 and
            // is stored as is.
            deviceSampleRate = (sampleRate == 0) ? 44100 : sampleRate;
        }

        if (deviceFramesPerBuffer < 0) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int framesPerBuffer = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
            // A reported buffer size of 0 falls back to 256 frames.
            deviceFramesPerBuffer = (framesPerBuffer == 0) ? 256 : framesPerBuffer;
        }
    }

    /**
     * Returns the cached output sample rate, or -1 if initDeviceProperties has not run.
     */
    @Keep
    public static int getDeviceFrameRate() {
        return deviceSampleRate;
    }

    @Keep
    public static int getDeviceFramesPerBuffer() {
        return deviceFramesPerBuffer;
    }

    public void start() {
        AudioEngine.Start(engineHandle);
    }

    public void stop() {
        AudioEngine.Stop(engineHandle);
    }

    @Override
    public void close() {
        // Frees the engine before the channel, player and decoder, because it was built on top of
        // them.
        AudioEngine.DestroyEngine(engineHandle);
        AudioEngine.DestroyChannel(channelHandle);
        AudioEngine.DestroyPlayer(playerHandle);
        AudioEngine.DestroyDecoder(decoderHandle);
    }
}
