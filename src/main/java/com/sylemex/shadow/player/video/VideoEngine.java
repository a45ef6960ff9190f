/*
 * Wraps a native video pipeline held as long handles: a queue, a channel to the VM's IP and video
 * port feeding that queue, a base engine over the channel, one or two decoders drawing into the
 * given Surface, and a decode engine joining the queue to those decoders. The constructor creates
 * each piece after the handles it needs, start and stop pass the base and decode engine handles to
 * native code together, and close destroys them in exact reverse order of creation. The listener
 * methods are marked @Keep so shrinking does not remove the callbacks handed to native code.
 */
package com.sylemex.shadow.player.video;

import android.support.annotation.Keep;
import android.view.Surface;

import com.sylemex.shadow.api.VmConfig;

import java.io.Closeable;

public class VideoEngine implements Closeable {

    private static native long CreateVideoQueue();
    private static native void DestroyQueue(long queueHandle);

    private static native void Start(long engineHandle, long decodeEngine);
    private static native void Stop(long engineHandle, long decodeEngine);

    private static native long CreateVideoChannel(String host, int port, long queueHandle, VideoChannelListener videoChannelListener);
    private static native void DestroyChannel(long handle);


    private static native long CreateBaseEngine(long channelHandle);
    private static native void DestroyEngine(long engineHandle);


    private static native long CreateVideoDecoder(Surface surface, boolean secondary, VideoDecoderListener videoDecoderListener);
    private static native void DestroyDecoder(long decoder);


    private static native long CreateVideoDecodeEngine(long queueHandle, long decoder, long decoderSecondary);
    private static native void DestroyDecoderEngine(long engine);


    /**
     * Created during field initialisation, before the constructor body runs, because both the
     * channel and the decode engine take this handle.
     */
    private final long queueHandle = CreateVideoQueue();
    private final long channelHandle;
    private final long engineHandle;
    private final long decoderHandle;
    private final long secondaryDecoderHandle;
    private final long decodeEngineHandle;

    public interface VideoChannelListener {
        @Keep
        void onVideoChannelReady();

        @Keep
        void onVideoChannelError(int errno);

    }

    public interface VideoDecoderListener {
        @Keep
        void onVideoDecoderReady();

        @Keep
        void onVideoDecoderFormatChanged(int width, int height, float pixelWidthHeightRatio, int rotationDegrees);

        @Keep
        void onVideoDecoderError(int errno);
    }

    public VideoEngine(Surface surface, VmConfig vmConfig, boolean hevc, VideoChannelListener videoChannelListener, VideoDecoderListener videoDecoderListener) {
        channelHandle = CreateVideoChannel(vmConfig.ip, vmConfig.videoPort, queueHandle, videoChannelListener);
        engineHandle = CreateBaseEngine(channelHandle);
        decoderHandle = CreateVideoDecoder(surface, false, videoDecoderListener);
        // A second decoder on the same surface is created only for HEVC; otherwise the handle is 0
        // and the decode engine receives 0 in its place.
        secondaryDecoderHandle = hevc? CreateVideoDecoder(surface, true, videoDecoderListener) : 0;

        decodeEngineHandle = CreateVideoDecodeEngine(queueHandle, decoderHandle, secondaryDecoderHandle);
    }

    public void start() {
        Start(engineHandle, decodeEngineHandle);
    }

    public void stop() {
        Stop(engineHandle, decodeEngineHandle);
    }

    @Override
    public void close() {
        DestroyDecoderEngine(decodeEngineHandle);

        DestroyDecoder(secondaryDecoderHandle);
        DestroyDecoder(decoderHandle);

        DestroyEngine(engineHandle);

        DestroyChannel(channelHandle);
        DestroyQueue(queueHandle);
    }


}
