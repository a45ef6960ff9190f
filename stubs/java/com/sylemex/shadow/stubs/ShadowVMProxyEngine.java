package com.sylemex.shadow.stubs;

import com.sylemex.shadow.player.vmm.VMProxyEngine;
import com.sylemex.shadow.player.vmm.VMProxyHello;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the VM proxy channel of the native streaming library libShadowFramework: a
 * Robolectric shadow of VMProxyEngine's natives. It speaks the vmm lines of the line protocol shared
 * with the cloud stand-in (stubs/CloudStub.java) over TCP to the ip and port the app passes to
 * CreateVmProxyChannel, and calls the app's listeners from the channel's own thread:
 *   connect -> onVMProxyConnected; Hello sends `hello <version> <challenge> <0|1>` in the order of
 *   its arguments (the app passes its token, then its agent; the agent may hold spaces, so the host
 *   reads the first word as the token and the last as the flag) and the answer `hello 1|0` goes to
 *   the callback passed with it; `status N` -> onVMProxyStatus(N); `bye N` gives the reason that
 *   onVMProxyDisconnected reports when the host then closes. A close without `bye`, a read error
 *   and a failed connect report 1 (I/O error). After Stop or Destroy no listener is called.
 */
@Implements(VMProxyEngine.class)
public class ShadowVMProxyEngine {

    private static final int REASON_IO_ERROR = VMProxyEngine.VMProxyReason.kVmProxyReasonIOError.ordinal();

    private static final class VmProxyChannel implements LineChannel.Listener {
        final LineChannel line;
        final VMProxyEngine.VMProxyListener listener;
        private final Deque<VMProxyHello> waitingHello = new ArrayDeque<>();
        private int byeReason = -1;

        VmProxyChannel(String ip, int port, VMProxyEngine.VMProxyListener listener) {
            this.line = new LineChannel("vmm", ip, port);
            this.listener = listener;
        }

        boolean hello(String version, String challenge, boolean sample, VMProxyHello callback) {
            synchronized (waitingHello) {
                waitingHello.add(callback);
            }
            if (line.send("hello " + version + " " + challenge + " " + LineChannel.flag(sample))) {
                return true;
            }
            synchronized (waitingHello) {
                waitingHello.removeLastOccurrence(callback);
            }
            return false;
        }

        @Override
        public void onConnected() {
            listener.onVMProxyConnected();
        }

        @Override
        public void onLine(String[] words) {
            try {
                switch (words[0]) {
                    case "hello": {
                        boolean success = LineChannel.flag(words[1]);
                        VMProxyHello callback;
                        synchronized (waitingHello) {
                            callback = waitingHello.poll();
                        }
                        if (callback != null) {
                            callback.onVMProxyHello(success);
                        }
                        break;
                    }
                    case "status":
                        listener.onVMProxyStatus(Integer.parseInt(words[1]));
                        break;
                    case "bye":
                        byeReason = Integer.parseInt(words[1]);
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                line.malformed(words, e);
            }
        }

        @Override
        public void onConnectFailed(IOException error) {
            listener.onVMProxyDisconnected(REASON_IO_ERROR);
        }

        @Override
        public void onClosed(IOException error) {
            listener.onVMProxyDisconnected(byeReason >= 0 ? byeReason : REASON_IO_ERROR);
        }
    }

    private static final class VmProxyEngine {
        final VmProxyChannel channel;

        VmProxyEngine(VmProxyChannel channel) {
            this.channel = channel;
        }
    }

    @Implementation
    protected static long CreateVmProxyChannel(String ip, int port, VMProxyEngine.VMProxyListener listener) {
        return Handles.put(new VmProxyChannel(ip, port, listener));
    }

    @Implementation
    protected static long CreateVmProxyEngine(long channel_handle) {
        VmProxyChannel channel = Handles.get(channel_handle, VmProxyChannel.class);
        return channel == null ? 0 : Handles.put(new VmProxyEngine(channel));
    }

    @Implementation
    protected static void Destroy(long engine_handle, long channel_handle) {
        Handles.remove(engine_handle, VmProxyEngine.class);
        VmProxyChannel channel = Handles.remove(channel_handle, VmProxyChannel.class);
        if (channel != null) {
            channel.line.stop();
        }
    }

    @Implementation
    protected static void Start(long engine_handle) {
        VmProxyEngine engine = Handles.get(engine_handle, VmProxyEngine.class);
        if (engine != null) {
            engine.channel.line.start(engine.channel);
        }
    }

    @Implementation
    protected static void Stop(long engine_handle) {
        VmProxyEngine engine = Handles.get(engine_handle, VmProxyEngine.class);
        if (engine != null) {
            engine.channel.line.stop();
        }
    }

    @Implementation
    protected static boolean Hello(long channel_handle, String version, String challenge, boolean sample, VMProxyHello callback) {
        VmProxyChannel channel = Handles.get(channel_handle, VmProxyChannel.class);
        return channel != null && channel.hello(version, challenge, sample, callback);
    }
}
