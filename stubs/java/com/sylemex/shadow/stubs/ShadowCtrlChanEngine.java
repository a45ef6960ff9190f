package com.sylemex.shadow.stubs;

import com.sylemex.shadow.player.control.CtrlChanEdid;
import com.sylemex.shadow.player.control.CtrlChanEngine;
import com.sylemex.shadow.player.control.CtrlChanFinish;
import com.sylemex.shadow.player.control.CtrlChanFlush;
import com.sylemex.shadow.player.control.CtrlChanGeometry;
import com.sylemex.shadow.player.control.CtrlChanHandshake;
import com.sylemex.shadow.player.control.CtrlChanUsleep;
import com.sylemex.shadow.player.control.CtrlChanVersion;
import com.sylemex.shadow.player.control.CtrlChanVideo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the control channel of the native streaming library libShadowFramework: a
 * Robolectric shadow of CtrlChanEngine's natives. It speaks the control lines of the line protocol
 * shared with the cloud stand-in (stubs/CloudStub.java) over TCP to the ip and control port the app
 * passes to CreateChannel, and calls the app's listeners from the channel's own thread.
 *
 * Each request line holds the native's arguments in order (flags as 0|1); its answer goes to the
 * listener passed with it:
 *   handshake (Handshake's 8 flags)       -> handshake (7 flags)      onCtrlChanHandshake
 *   video loop cursor quality display bitrate colorSpace colorRatio codec
 *                                         -> video (the same 8)       onCtrlChanVideo
 *   bitrate b, postprocessing m           -> video ... as above
 *   resolution w h rate                   -> geometry w h ratio       onCtrlChanGeometry
 *   usleep n                              -> usleep n, if the host answers    onCtrlChanUsleep
 *   version                               -> version date build       onCtrlChanVersion
 *   flush video audio input               -> flush v a i, if the host answers onCtrlChanFlush
 *   edid hex (the first `length` bytes)   -> edid success reset       onCtrlChanEdid
 *   finish success                        -> finish success           onCtrlChanFinish
 * An answer goes to the oldest request still waiting for that word; others are dropped. `bye N` gives the
 * reason reported when the host then closes; a close without `bye` or a read error reports 1
 * (I/O error), and so does a connect that fails. After Stop or Destroy no listener is called.
 */
@Implements(CtrlChanEngine.class)
public class ShadowCtrlChanEngine {

    private static final int REASON_IO_ERROR = CtrlChanEngine.ShutdownReason.SHUTDOWN_REASON_IO_ERROR.ordinal();

    private static final class ControlChannel implements LineChannel.Listener {
        final LineChannel line;
        final CtrlChanEngine.CtrlChanListener listener;
        private final Map<String, Deque<Object>> waiting = new HashMap<>();
        private int byeReason = -1;

        ControlChannel(String ip, int port, CtrlChanEngine.CtrlChanListener listener) {
            this.line = new LineChannel("control", ip, port);
            this.listener = listener;
        }

        boolean request(String answer, Object answerListener, String request) {
            synchronized (waiting) {
                waiting.computeIfAbsent(answer, word -> new ArrayDeque<>()).add(answerListener);
            }
            if (line.send(request)) {
                return true;
            }
            synchronized (waiting) {
                waiting.get(answer).removeLastOccurrence(answerListener);
            }
            return false;
        }

        private Object waitingFor(String answer) {
            synchronized (waiting) {
                Deque<Object> queue = waiting.get(answer);
                return queue == null ? null : queue.poll();
            }
        }

        @Override
        public void onConnected() {
            listener.onCtrlChanConnected();
        }

        @Override
        public void onLine(String[] words) {
            try {
                if (words[0].equals("bye")) {
                    byeReason = Integer.parseInt(words[1]);
                    return;
                }
                Object answerListener = waitingFor(words[0]);
                if (answerListener == null) {
                    return;
                }
                switch (words[0]) {
                    case "handshake":
                        ((CtrlChanHandshake) answerListener).onCtrlChanHandshake(LineChannel.flag(words[1]), LineChannel.flag(words[2]),
                                LineChannel.flag(words[3]), LineChannel.flag(words[4]), LineChannel.flag(words[5]),
                                LineChannel.flag(words[6]), LineChannel.flag(words[7]));
                        break;
                    case "video":
                        ((CtrlChanVideo) answerListener).onCtrlChanVideo(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                                Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5]),
                                Integer.parseInt(words[6]), Float.parseFloat(words[7]), Integer.parseInt(words[8]));
                        break;
                    case "geometry":
                        ((CtrlChanGeometry) answerListener).onCtrlChanGeometry(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                                Float.parseFloat(words[3]));
                        break;
                    case "usleep":
                        ((CtrlChanUsleep) answerListener).onCtrlChanUsleep(Integer.parseInt(words[1]));
                        break;
                    case "version":
                        ((CtrlChanVersion) answerListener).onCtrlChanVersion(Long.parseLong(words[1]), Long.parseLong(words[2]));
                        break;
                    case "flush":
                        ((CtrlChanFlush) answerListener).onCtrlChanFlush(LineChannel.flag(words[1]), LineChannel.flag(words[2]),
                                LineChannel.flag(words[3]));
                        break;
                    case "edid":
                        ((CtrlChanEdid) answerListener).onCtrlChanEdid(LineChannel.flag(words[1]), LineChannel.flag(words[2]));
                        break;
                    case "finish":
                        ((CtrlChanFinish) answerListener).onCtrlChanFinish(LineChannel.flag(words[1]));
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
            listener.onCtrlChanDisconnected(REASON_IO_ERROR);
        }

        @Override
        public void onClosed(IOException error) {
            listener.onCtrlChanDisconnected(byeReason >= 0 ? byeReason : REASON_IO_ERROR);
        }
    }

    @Implementation
    protected static long CreateChannel(String ip, int controlPort, CtrlChanEngine.CtrlChanListener listener) {
        return Handles.put(new ControlChannel(ip, controlPort, listener));
    }

    /**
     * The engine is the channel's driver: its handle leads back to the channel.
     */
    @Implementation
    protected static long CreateEngine(long channelHandle) {
        ControlChannel channel = Handles.get(channelHandle, ControlChannel.class);
        return channel == null ? 0 : Handles.put(new ControlEngine(channel));
    }

    private static final class ControlEngine {
        final ControlChannel channel;

        ControlEngine(ControlChannel channel) {
            this.channel = channel;
        }
    }

    @Implementation
    protected static void Start(long engineHandle) {
        ControlEngine engine = Handles.get(engineHandle, ControlEngine.class);
        if (engine != null) {
            engine.channel.line.start(engine.channel);
        }
    }

    @Implementation
    protected static void Stop(long engineHandle) {
        ControlEngine engine = Handles.get(engineHandle, ControlEngine.class);
        if (engine != null) {
            engine.channel.line.stop();
        }
    }

    @Implementation
    protected static void Destroy(long engineHandle, long channelHandle) {
        Handles.remove(engineHandle, ControlEngine.class);
        ControlChannel channel = Handles.remove(channelHandle, ControlChannel.class);
        if (channel != null) {
            channel.line.stop();
        }
    }

    private static boolean request(long channelHandle, String answer, Object listener, String request) {
        ControlChannel channel = Handles.get(channelHandle, ControlChannel.class);
        return channel != null && channel.request(answer, listener, request);
    }

    @Implementation
    protected static boolean SetMicrosleep(long channelHandle, int useconds, CtrlChanUsleep listener) {
        return request(channelHandle, "usleep", listener, "usleep " + useconds);
    }

    @Implementation
    protected static boolean SetResolution(long channelHandle, int width, int height, float frameRate, CtrlChanGeometry listener) {
        return request(channelHandle, "geometry", listener, "resolution " + width + " " + height + " " + frameRate);
    }

    @Implementation
    protected static boolean SetVideoMode(long channelHandle, int loop, int cursor, int quality, int display, int bitrate,
                                          int colorSpace, float colorRatio, int codec, CtrlChanVideo listener) {
        return request(channelHandle, "video", listener, "video " + loop + " " + cursor + " " + quality + " " + display + " "
                + bitrate + " " + colorSpace + " " + colorRatio + " " + codec);
    }

    @Implementation
    protected static boolean Handshake(long channelHandle, boolean audio, boolean video, boolean input, boolean silence,
                                       boolean tunnel, boolean ipv6, boolean virtual, boolean avg, CtrlChanHandshake listener) {
        return request(channelHandle, "handshake", listener, "handshake " + LineChannel.flag(audio) + " " + LineChannel.flag(video)
                + " " + LineChannel.flag(input) + " " + LineChannel.flag(silence) + " " + LineChannel.flag(tunnel) + " "
                + LineChannel.flag(ipv6) + " " + LineChannel.flag(virtual) + " " + LineChannel.flag(avg));
    }

    @Implementation
    protected static boolean Version(long channelHandle, CtrlChanVersion listener) {
        return request(channelHandle, "version", listener, "version");
    }

    @Implementation
    protected static boolean Flush(long channelHandle, boolean video, boolean audio, boolean input, CtrlChanFlush listener) {
        return request(channelHandle, "flush", listener, "flush " + LineChannel.flag(video) + " " + LineChannel.flag(audio) + " "
                + LineChannel.flag(input));
    }

    @Implementation
    protected static boolean Finish(long channelHandle, boolean success, CtrlChanFinish listener) {
        return request(channelHandle, "finish", listener, "finish " + LineChannel.flag(success));
    }

    @Implementation
    protected static boolean SetEdid(long channelHandle, byte[] data, long length, CtrlChanEdid listener) {
        StringBuilder hex = new StringBuilder("edid ");
        for (int i = 0; i < length && i < data.length; i++) {
            hex.append(String.format("%02x", data[i] & 0xff));
        }
        return request(channelHandle, "edid", listener, hex.toString());
    }

    @Implementation
    protected static boolean SetPostProcessingMode(long channelHandle, int mode, CtrlChanVideo listener) {
        return request(channelHandle, "video", listener, "postprocessing " + mode);
    }

    @Implementation
    protected static boolean SetCustomBitrate(long channelHandle, int bitrate, CtrlChanVideo listener) {
        return request(channelHandle, "video", listener, "bitrate " + bitrate);
    }
}
