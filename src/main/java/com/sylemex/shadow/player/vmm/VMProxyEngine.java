/*
 * Java side of a native proxy connection. The constructor has native code build a channel for an
 * ip and port and an engine on top of it, and keeps both handles. start, stop, hello and close
 * pass those handles back to native calls. Connection events go straight to the supplied
 * VMProxyListener. Hello, reboot, delayed-reboot and version replies arrive through the four
 * callback interfaces this class implements and are rebroadcast as local Intents.
 */
package com.sylemex.shadow.player.vmm;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.v4.content.LocalBroadcastManager;

import timber.log.Timber;

import java.io.Closeable;
import java.io.IOException;

public class VMProxyEngine implements VMProxyHello, VMProxyReboot, VMProxyRebootDelayed, VMProxyVersion, Closeable{

    public interface VMProxyListener {
        @Keep
        void onVMProxyConnected();
        @Keep
        void onVMProxyStatus(int status);
        @Keep
        void onVMProxyDisconnected(int reason);
    }

    /**
     * Named disconnect reasons; this class never converts anything to or from them.
     */
    @SuppressWarnings({"unused","SpellCheckingInspection"})
    public enum VMProxyReason {
        kVmProxyReasonNoReason,
        kVmProxyReasonIOError,
        kVmProxyReasonSSLError,
        kVmProxyReasonGetOut,
        kVmProxyReasonAskedToQuit,
        kVmProxyReasonWinShutdown
    }

    @SuppressWarnings("unused")
    public enum VMProxyStatus {
        /**
         * Order matters: the native side reports status as an int, which maps to these ordinal
         * positions.
         */
        kVmProxyStatusDisconnected,
        kVmProxyStatusConnected,
        kVmProxyStatusAuthenticated,
        kVmProxyStatusStarting,
        kVmProxyStatusStarted,
        kVmProxyStatusReboot,
        kVmProxyStatusRebootDelayed,
        kVmProxyStatusStopping,
        kVmProxyStatusStopped
    }

    /**
     * Delivers the reply Intents only to receivers registered in this app process through the same
     * LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    
    @SuppressWarnings("FieldCanBeLocal")
    private long channelHandle;
    /**
     * Opaque native handles. channelHandle serves hello and destruction, and engineHandle serves
     * start, stop and destruction.
     */
    private long engineHandle;

    public VMProxyEngine(Context context, String ip, int port, VMProxyListener listener) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
        channelHandle = CreateVmProxyChannel(ip, port, listener);
        // The engine is built from the channel handle, so the channel has to be created first.
        engineHandle = CreateVmProxyEngine(channelHandle);
    }

    private static native long CreateVmProxyChannel(String ip, int port, VMProxyListener listener);
    private static native long CreateVmProxyEngine(long channel_handle);
    private static native void Destroy(long engine_handle, long channel_handle);
    private static native void Start(long engine_handle);
    private static native void Stop(long engine_handle);
    @SuppressWarnings("UnusedReturnValue")
    private static native boolean Hello(long channel_handle, String version, String challenge, boolean sample,
    VMProxyHello callback);

    public void start() {
        Start(engineHandle);
    }

    public boolean hello(String version, String challenge, boolean sample) {
        return Hello(channelHandle, version, challenge, sample, this);
    }

    public void stop() {
        Stop(engineHandle);
    }

    //
    // Closeable
    //


    @Override
    public void close() throws IOException {
        // Releases both native objects in one call, passing the engine handle first and then the
        // channel handle.
        Destroy(engineHandle, channelHandle);
    }





    //
    // VMProxy Engine Responses
    //
    @Override
    public void onVMProxyHello(boolean success) {
        // Receivers register for this action string and read the boolean extra "hello".
        Intent intent = new Intent("com.sylemex.shadow.mvProxy.ACTION_HELLO");
        intent.putExtra("hello", success);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onVMProxyReboot(boolean rebootSuccess) {
        Intent intent = new Intent("com.sylemex.shadow.mvProxy.ACTION_REBOOT");
        intent.putExtra("reboot_success", rebootSuccess);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onVMProxyRebootDelayed(int minuteBeforeAggressiveReboot) {
        Intent intent = new Intent("com.sylemex.shadow.mvProxy.ACTION_REBOOT_DELAYED");
        // The extra carries the minutes value as an int.
        intent.putExtra("extra_reboot_delayed", minuteBeforeAggressiveReboot);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onVMProxyVersion(String versionString) {
        // Logged at error level before the broadcast.
        Timber.e("Version: "+versionString);
        Intent intent = new Intent("com.sylemex.shadow.mvProxy.ACTION_VERSION");
        intent.putExtra("version_string", versionString);
        broadcastManager.sendBroadcast(intent);
    }
}
