/*
 * Drives a session over a native control channel. The constructor opens a channel to the
 * configured address and control port, with a listener for connection events, then builds an
 * engine over it. Each request method calls its native counterpart with the channel handle and
 * passes this object as the reply callback. Each callback repackages its reply as a local
 * broadcast Intent with an action under com.sylemex.shadow, so any component in the app can react
 * without holding this object. Connection, disconnection and notify events go to the
 * CtrlChanListener directly, not by broadcast.
 */
package com.sylemex.shadow.player.control;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.v4.content.LocalBroadcastManager;

import com.sylemex.shadow.api.VmConfig;

import java.io.Closeable;

public class CtrlChanEngine implements Closeable, CtrlChanVideo, CtrlChanHandshake,
        CtrlChanGeometry, CtrlChanUsleep, CtrlChanVersion, CtrlChanFlush,
        CtrlChanFinish, CtrlChanEdid, CtrlChanReset, CtrlChanUpdate {

    private final long engineHandle;
    private final long channelHandle;
    /**
     * Local broadcasts stay inside this app's process, and every reply callback below goes through
     * this manager.
     */
    private final LocalBroadcastManager localBroadcastManager;

    public interface CtrlChanListener {
        @Keep
        void onCtrlChanConnected();
        @Keep
        void onCtrlChanDisconnected(int cause);
        @Keep
        void onCtrlChanNotifyType(int type);
    }

    public enum ShutdownReason {
        SHUTDOWN_REASON_NO_REASON,
        SHUTDOWN_REASON_IO_ERROR,
        SHUTDOWN_REASON_ASKED_TO_QUIT,
        SHUTDOWN_REASON_OCAPTURE_QUITS
    }

    public CtrlChanEngine(Context context, VmConfig config, CtrlChanListener listener) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // The channel is created first, because the engine is built around its handle.
        channelHandle = CreateChannel(config.ip, config.controlChannelPort, listener);
        engineHandle = CreateEngine(channelHandle);
    }

    @Override
    public void onCtrlChanVideo(int loop, int cursor, int quality, int display, int bitrate,
                                int colorSpace, float colorRatio, int codec) {
        Intent intent = new Intent("com.sylemex.shadow.CtrlChanVideo");
        intent.putExtra("CtrlChanLoop", loop);
        intent.putExtra("CtrlChanCursor", cursor);
        intent.putExtra("CtrlChanQuality", quality);
        // The display value is stored under the key "CtrlChanShadowMode", so receivers must read
        // it by that key.
        intent.putExtra("CtrlChanShadowMode", display);
        intent.putExtra("CtrlChanBitrate", bitrate);
        intent.putExtra("CtrlChanColorSpace", colorSpace);
        intent.putExtra("CtrlChanColorRatio", colorRatio);
        intent.putExtra("CtrlChanCodec", codec);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCtrlChanHandshake(boolean tcpVideo, boolean tcpAudio, boolean tcpInput, boolean tcpCursor, boolean opus, boolean hevc, boolean pixel) {
        Intent intent = new Intent("com.sylemex.shadow.CtrlChanHandshake");
        intent.putExtra("CtrlChanTcpVideo", tcpVideo);
        intent.putExtra("CtrlChanTcpAudio", tcpAudio);
        intent.putExtra("CtrlChanTcpInput", tcpInput);
        intent.putExtra("CtrlChanTcpCursor", tcpCursor);
        intent.putExtra("CtrlChanOpus", opus);
        intent.putExtra("CtrlChanHevc", hevc);
        intent.putExtra("CtrlChanPixel", pixel);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCtrlChanGeometry(int width, int height, float ratio) {
        Intent intent = new Intent("com.sylemex.shadow.CtrlChanGeometry");
        intent.putExtra("CtrlChanWidth", width);
        intent.putExtra("CtrlChanHeight", height);
        intent.putExtra("CtrlChanRatio", ratio);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCtrlChanUsleep(int interval) {
        Intent intent = new Intent("com.sylemex.shadow.CtrlChanUsleep");
        // The extra key spells "USleep" with a capital S, unlike the action name, and receivers
        // must match it exactly.
        intent.putExtra("CtrlChanUSleep", interval);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCtrlChanVersion(long date, long version) {
        Intent intent = new Intent("com.sylemex.shadow.CtrlChanVersion");
        intent.putExtra("CtrlChanDate", date);
        intent.putExtra("CtrlChanVersion", version);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCtrlChanEdid(boolean success, boolean reset) {
        Intent intent = new Intent("com.sylemex.shadow.CtrlChanEdid");
        intent.putExtra("CtrlChanEdidSuccess", success);
        intent.putExtra("CtrlChanEdidNeedReset", reset);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCtrlChanFinish(boolean success) {
        Intent intent = new Intent("com.sylemex.shadow.CtrlChanFinish");
        intent.putExtra("CtrlChanFinish", success);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCtrlChanFlush(boolean video, boolean audio, boolean input) {
        // No extras are attached, so receivers learn only that a flush reply arrived, not which of
        // the three flags were set.
        Intent intent = new Intent("com.sylemex.shadow.CtrlChanFlush");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCtrlChanReset(boolean video, boolean audio, boolean edid, boolean device) {
        Intent intent = new Intent("com.sylemex.shadow.CtrlChanReset");
        // The key "CtrlChanVideo" here holds a boolean, while the video callback uses a similar
        // string as its action name.
        intent.putExtra("CtrlChanVideo", video);
        intent.putExtra("CtrlChanAudio", audio);
        intent.putExtra("CtrlChanEdid", edid);
        intent.putExtra("CtrlChanDevice", device);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCtrlChanUpdate(boolean ok, boolean restart) {
        Intent intent = new Intent("com.sylemex.shadow.CtrlChanUpdate");
        // Only ok is forwarded; the restart flag is not put into the Intent.
        intent.putExtra("CtrlChanUpdate", ok);
        localBroadcastManager.sendBroadcast(intent);
    }

    private static native long CreateChannel(String ip, int controlPort, CtrlChanListener listener);
    private static native long CreateEngine(long channelHandle);

    private static native void Start(long engineHandle);
    private static native void Destroy(long engineHandle, long channelHandle);
    private static native void Stop(long engineHandle);

    /**
     * Each native request returns a boolean, which the public wrappers below pass back unchanged.
     */
    private static native boolean SetMicrosleep(long channelHandle, int useconds, CtrlChanUsleep listener);
    private static native boolean SetResolution(long channelHandle, int width, int height, float frameRate, CtrlChanGeometry listener);
    private static native boolean SetVideoMode(long channelHandle, int loop, int cursor, int quality, int display, int bitrate, int colorSpace, float colorRatio, int codec, CtrlChanVideo listener);

    private static native boolean Handshake(long channelHandle, boolean audio, boolean video, boolean input, boolean silence, boolean tunnel, boolean ipv6, boolean virtual, boolean avg, CtrlChanHandshake listener);
    private static native boolean Version(long channelHandle, CtrlChanVersion listener);
    private static native boolean Flush(long channelHandle, boolean video, boolean audio, boolean input, CtrlChanFlush listener);
    private static native boolean Finish(long channelHandle, boolean success, CtrlChanFinish listener);
    private static native boolean SetEdid(long channelHandle, byte[] data, long length, CtrlChanEdid listener);
    private static native boolean SetPostProcessingMode(long channelHandle, int mode, CtrlChanVideo listener);
    private static native boolean SetCustomBitrate(long channelHandle, int bitrate, CtrlChanVideo listener);

    public void start() {
        Start(engineHandle);
    }

    public void stop() {
        Stop(engineHandle);
    }

    public boolean setMicrosleep(int useconds) {
        // Passing this makes the reply arrive at onCtrlChanUsleep, which broadcasts it.
        return SetMicrosleep(channelHandle, useconds,this);
    }

    public boolean setResolution(int width, int height, float frameRate) {
        return SetResolution(channelHandle, width, height, frameRate,this);
    }

    public boolean setVideoMode(int loop, int cursor, int quality, int display, int bitrate, int colorSpace, float colorRatio, int codec) {
        return SetVideoMode(channelHandle, loop, cursor, quality, display, bitrate, colorSpace, colorRatio, codec,this);
    }

    public boolean handshake(boolean audio, boolean video, boolean input, boolean cursor, boolean hwDecode, boolean backendSendQ, boolean pixel) {
        // Arguments map to the native parameters by position: cursor goes to silence, hwDecode to
        // tunnel, backendSendQ to ipv6, pixel to virtual, and avg is always false.
        return Handshake(channelHandle, audio, video, input, cursor, hwDecode, backendSendQ, pixel, false,this);
    }

    public boolean finish(boolean success) {
        return Finish(channelHandle, success,this);
    }

    public boolean flush(boolean taskbarNotify, boolean renderNotify, boolean host) {
        // The three flags reach the native video, audio and input parameters, in that order.
        return Flush(channelHandle, taskbarNotify, renderNotify, host,this);
    }

    public boolean setEdid(byte[] data) {
        // The array length is passed as the length argument, so a null array throws
        // NullPointerException before any native call.
        return SetEdid(channelHandle, data, data.length,this);
    }

    public boolean version() {
        return Version(channelHandle,this);
    }

    @Override
    public void close() {
        // One native call frees both the engine and the channel.
        Destroy(engineHandle, channelHandle);
    }

    public boolean setPostProcessingMode(int mode) {
        // This object is passed as a CtrlChanVideo, so the reply comes back through
        // onCtrlChanVideo and its broadcast.
        return SetPostProcessingMode(channelHandle, mode,this);
    }

    public boolean setCustomBitrate(int bitrate) {
        // Like post-processing, a bitrate reply is reported through the video callback.
        return SetCustomBitrate(channelHandle, bitrate,this);
    }
}
