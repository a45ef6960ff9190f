package com.sylemex.shadow.stubs;

import com.sylemex.shadow.player.audio.AudioEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Stand-in for the audio path of the native streaming library libShadowFramework (decoder, player,
 * channel, engine): a Robolectric shadow of AudioEngine's natives. It decodes and plays nothing.
 * The channel connects over TCP to the ip and audio port the app passes to CreateChannel and calls
 * the app's listener from its own thread, as the line protocol shared with the cloud stand-in
 * (stubs/CloudStub.java) says:
 *   `ready` -> onAudioPlayerReady. A connect that fails reports onAudioStreamError(1) (no packet
 *   received); a connection the host closes or that fails while reading reports 5 (reading an
 *   audio frame failed). Nothing is reported after Stop or once the handles are destroyed.
 */
@Implements(AudioEngine.class)
public class ShadowAudioEngine {

    private static final int ERROR_NO_PACKET_RECEIVED = 1;
    private static final int ERROR_READ_AUDIO_FRAME = 5;

    /**
     * Opus or passthrough alike: there is nothing to decode.
     */
    private static final class AudioDecoder {
    }

    /**
     * Plays nothing.
     */
    private static final class AudioPlayer {
    }

    private static final class AudioChannel implements LineChannel.Listener {
        final LineChannel line;
        final AudioEngine.AudioListener listener;

        AudioChannel(String ip, int port, AudioEngine.AudioListener listener) {
            this.line = new LineChannel("audio", ip, port);
            this.listener = listener;
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onLine(String[] words) {
            if (words[0].equals("ready")) {
                listener.onAudioPlayerReady();
            }
        }

        @Override
        public void onConnectFailed(IOException error) {
            listener.onAudioStreamError(ERROR_NO_PACKET_RECEIVED);
        }

        @Override
        public void onClosed(IOException error) {
            listener.onAudioStreamError(ERROR_READ_AUDIO_FRAME);
        }
    }

    private static final class Engine {
        final AudioChannel channel;

        Engine(AudioChannel channel) {
            this.channel = channel;
        }
    }

    @Implementation
    protected static long CreateAudioPlayer() {
        return Handles.put(new AudioPlayer());
    }

    @Implementation
    protected static long CreatePassthroughAudioDecoder() {
        return Handles.put(new AudioDecoder());
    }

    @Implementation
    protected static long CreateOpusAudioDecoder() {
        return Handles.put(new AudioDecoder());
    }

    @Implementation
    protected static long CreateEngine(long channelHandle) {
        AudioChannel channel = Handles.get(channelHandle, AudioChannel.class);
        return channel == null ? 0 : Handles.put(new Engine(channel));
    }

    @Implementation
    protected static long CreateChannel(String ip, int port, long decoderHandle, long playHandle, boolean tunnelMode,
                                        AudioEngine.AudioListener listener) {
        return Handles.put(new AudioChannel(ip, port, listener));
    }

    @Implementation
    protected static void Start(long engineHandle) {
        Engine engine = Handles.get(engineHandle, Engine.class);
        if (engine != null) {
            engine.channel.line.start(engine.channel);
        }
    }

    @Implementation
    protected static void Stop(long engineHandle) {
        Engine engine = Handles.get(engineHandle, Engine.class);
        if (engine != null) {
            engine.channel.line.stop();
        }
    }

    @Implementation
    protected static void DestroyEngine(long engineHandle) {
        Engine engine = Handles.remove(engineHandle, Engine.class);
        if (engine != null) {
            engine.channel.line.stop();
        }
    }

    @Implementation
    protected static void DestroyChannel(long channelHandle) {
        AudioChannel channel = Handles.remove(channelHandle, AudioChannel.class);
        if (channel != null) {
            channel.line.stop();
        }
    }

    @Implementation
    protected static void DestroyDecoder(long decoderHandle) {
        Handles.remove(decoderHandle, AudioDecoder.class);
    }

    @Implementation
    protected static void DestroyPlayer(long playerHandle) {
        Handles.remove(playerHandle, AudioPlayer.class);
    }
}
