package com.sylemex.shadow.stubs;

import android.view.Surface;

import com.sylemex.shadow.player.video.VideoEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Stand-in for the video path of the native streaming library libShadowFramework (channel, frame
 * queue, decoders, decode engine): a Robolectric shadow of VideoEngine's natives. It decodes and
 * renders nothing. The channel connects over TCP to the ip and video port the app passes to
 * CreateVideoChannel and calls the app's listeners from its own thread, as the line protocol shared
 * with the cloud stand-in (stubs/CloudStub.java) says:
 *   connect -> onVideoChannelReady; `format w h` goes through the queue to the decode engine, whose
 *   primary decoder reports onVideoDecoderFormatChanged(w, h, 1.0, 0) then onVideoDecoderReady.
 * A connect that fails reports onVideoChannelError with ECONNREFUSED (111) when refused, else EIO
 * (5); a connection the host closes or that fails while reading reports ECONNRESET (104). Nothing
 * is reported after Stop or once the handles are destroyed.
 */
@Implements(VideoEngine.class)
public class ShadowVideoEngine {

    private static final int ECONNREFUSED = 111;
    private static final int EIO = 5;
    private static final int ECONNRESET = 104;

    /**
     * Carries what the channel receives to the decode engine that reads it.
     */
    private static final class VideoQueue {
        volatile DecodeEngine reader;
    }

    /**
     * Renders nothing to its surface; it only reports to its listener.
     */
    private static final class VideoDecoder {
        final VideoEngine.VideoDecoderListener listener;

        VideoDecoder(VideoEngine.VideoDecoderListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Reads the queue and feeds the primary decoder (the secondary one gets nothing to decode).
     */
    private static final class DecodeEngine {
        final VideoQueue queue;
        final VideoDecoder decoder;
        volatile boolean running;

        DecodeEngine(VideoQueue queue, VideoDecoder decoder) {
            this.queue = queue;
            this.decoder = decoder;
        }

        void format(int width, int height) {
            if (running && decoder != null) {
                decoder.listener.onVideoDecoderFormatChanged(width, height, 1.0f, 0);
                decoder.listener.onVideoDecoderReady();
            }
        }
    }

    private static final class VideoChannel implements LineChannel.Listener {
        final LineChannel line;
        final VideoQueue queue;
        final VideoEngine.VideoChannelListener listener;

        VideoChannel(String host, int port, VideoQueue queue, VideoEngine.VideoChannelListener listener) {
            this.line = new LineChannel("video", host, port);
            this.queue = queue;
            this.listener = listener;
        }

        @Override
        public void onConnected() {
            listener.onVideoChannelReady();
        }

        @Override
        public void onLine(String[] words) {
            if (!words[0].equals("format")) {
                return;
            }
            try {
                int width = Integer.parseInt(words[1]);
                int height = Integer.parseInt(words[2]);
                DecodeEngine reader = queue.reader;
                if (reader != null) {
                    reader.format(width, height);
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                line.malformed(words, e);
            }
        }

        @Override
        public void onConnectFailed(IOException error) {
            listener.onVideoChannelError(error instanceof ConnectException ? ECONNREFUSED : EIO);
        }

        @Override
        public void onClosed(IOException error) {
            listener.onVideoChannelError(ECONNRESET);
        }
    }

    private static final class BaseEngine {
        final VideoChannel channel;

        BaseEngine(VideoChannel channel) {
            this.channel = channel;
        }
    }

    @Implementation
    protected static long CreateVideoQueue() {
        return Handles.put(new VideoQueue());
    }

    @Implementation
    protected static void DestroyQueue(long queueHandle) {
        Handles.remove(queueHandle, VideoQueue.class);
    }

    @Implementation
    protected static void Start(long engineHandle, long decodeEngine) {
        DecodeEngine decode = Handles.get(decodeEngine, DecodeEngine.class);
        if (decode != null) {
            decode.running = true;
        }
        BaseEngine engine = Handles.get(engineHandle, BaseEngine.class);
        if (engine != null) {
            engine.channel.line.start(engine.channel);
        }
    }

    @Implementation
    protected static void Stop(long engineHandle, long decodeEngine) {
        BaseEngine engine = Handles.get(engineHandle, BaseEngine.class);
        if (engine != null) {
            engine.channel.line.stop();
        }
        DecodeEngine decode = Handles.get(decodeEngine, DecodeEngine.class);
        if (decode != null) {
            decode.running = false;
        }
    }

    @Implementation
    protected static long CreateVideoChannel(String host, int port, long queueHandle, VideoEngine.VideoChannelListener videoChannelListener) {
        VideoQueue queue = Handles.get(queueHandle, VideoQueue.class);
        return queue == null ? 0 : Handles.put(new VideoChannel(host, port, queue, videoChannelListener));
    }

    @Implementation
    protected static void DestroyChannel(long handle) {
        VideoChannel channel = Handles.remove(handle, VideoChannel.class);
        if (channel != null) {
            channel.line.stop();
        }
    }

    @Implementation
    protected static long CreateBaseEngine(long channelHandle) {
        VideoChannel channel = Handles.get(channelHandle, VideoChannel.class);
        return channel == null ? 0 : Handles.put(new BaseEngine(channel));
    }

    @Implementation
    protected static void DestroyEngine(long engineHandle) {
        BaseEngine engine = Handles.remove(engineHandle, BaseEngine.class);
        if (engine != null) {
            engine.channel.line.stop();
        }
    }

    @Implementation
    protected static long CreateVideoDecoder(Surface surface, boolean secondary, VideoEngine.VideoDecoderListener videoDecoderListener) {
        return Handles.put(new VideoDecoder(videoDecoderListener));
    }

    @Implementation
    protected static void DestroyDecoder(long decoder) {
        Handles.remove(decoder, VideoDecoder.class);
    }

    @Implementation
    protected static long CreateVideoDecodeEngine(long queueHandle, long decoder, long decoderSecondary) {
        VideoQueue queue = Handles.get(queueHandle, VideoQueue.class);
        if (queue == null) {
            return 0;
        }
        DecodeEngine engine = new DecodeEngine(queue, Handles.get(decoder, VideoDecoder.class));
        queue.reader = engine;
        return Handles.put(engine);
    }

    @Implementation
    protected static void DestroyDecoderEngine(long engine) {
        DecodeEngine decode = Handles.remove(engine, DecodeEngine.class);
        if (decode != null) {
            decode.running = false;
            if (decode.queue.reader == decode) {
                decode.queue.reader = null;
            }
        }
    }
}
