package com.sylemex.shadow.stubs;

import com.sylemex.shadow.player.input.InputEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Stand-in for the input path of the native streaming library libShadowFramework (input, gamepad and
 * cursor channels and the engine over them): a Robolectric shadow of InputEngine's natives. Each
 * channel connects over TCP, when the engine starts, to the ip and port the app passes to its
 * Create*Channel. Every event native sends one line on the channel whose handle it gets (the input
 * channel for keys, mouse, fingers and view geometry, the gamepad channel for pads, the cursor
 * channel for the Cursor* geometry natives), named after the native, with its arguments in order
 * (flags as 0|1, t the message time), as the line protocol shared with the cloud stand-in
 * (stubs/CloudStub.java) says:
 *   vk code down t, scan code down t, unicode code down t,
 *   mouse1|mouse2|mouse3|mousex1|mousex2 down t, abs count x y t, rel dx dy t,
 *   hscroll amount t, vscroll amount t, finger id down t, fingermove count id x y t,
 *   video w h ratio, scale s, translate x y, position vw vh cw ch,
 *   axis pad axis value, hat pad x y, key pad button down, plugged pad, unplugged pad.
 * Lines sent before the connection is up go out once it is; an event native answers false when
 * its channel is gone or closed. The cursor channel reads the host's
 *   cursor relative w h hotspotX hotspotY [pixels]
 * (pixels: w*h ARGB values, 8 hex digits each, row by row; none means a blank shape) and calls
 * onNewCursor(relative, pixels, w, h, w * 4, hotspotX, hotspotY) from its own thread: the fifth
 * value is the row stride in bytes and the last two the hotspot, as PlayerActivity reads them.
 * Nothing is called after Stop or once the channel is destroyed.
 */
@Implements(InputEngine.class)
public class ShadowInputEngine {

    private static class Channel implements LineChannel.Listener {
        final LineChannel line;

        Channel(String name, String server, int port) {
            this.line = new LineChannel(name, server, port);
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onLine(String[] words) {
        }

        @Override
        public void onConnectFailed(IOException error) {
        }

        @Override
        public void onClosed(IOException error) {
        }
    }

    private static final class CursorChannel extends Channel {
        final InputEngine.CursorListener listener;

        CursorChannel(String server, int port, InputEngine.CursorListener listener) {
            super("cursor", server, port);
            this.listener = listener;
        }

        @Override
        public void onLine(String[] words) {
            if (!words[0].equals("cursor")) {
                return;
            }
            boolean relative;
            int width;
            int height;
            int hotspotX;
            int hotspotY;
            int[] pixels;
            try {
                relative = LineChannel.flag(words[1]);
                width = Integer.parseInt(words[2]);
                height = Integer.parseInt(words[3]);
                hotspotX = Integer.parseInt(words[4]);
                hotspotY = Integer.parseInt(words[5]);
                pixels = new int[width * height];
                if (words.length > 6) {
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = Integer.parseUnsignedInt(words[6].substring(i * 8, i * 8 + 8), 16);
                    }
                }
            } catch (RuntimeException e) {
                line.malformed(words, e);
                return;
            }
            listener.onNewCursor(relative, pixels, width, height, width * 4, hotspotX, hotspotY);
        }
    }

    private static final class Engine {
        final Channel[] channels;

        Engine(Channel... channels) {
            this.channels = channels;
        }
    }

    private static boolean send(long channelHandle, String line) {
        Channel channel = Handles.get(channelHandle, Channel.class);
        return channel != null && channel.line.send(line);
    }

    private static String flag(boolean value) {
        return LineChannel.flag(value);
    }

    private static void destroyChannel(long channelHandle) {
        Channel channel = Handles.remove(channelHandle, Channel.class);
        if (channel != null) {
            channel.line.stop();
        }
    }

    @Implementation
    protected static long CreateInputChannel(String server, int port, int protocol, boolean asyncMode) {
        return Handles.put(new Channel("input", server, port));
    }

    @Implementation
    protected static void DestroyInputChannel(long channel) {
        destroyChannel(channel);
    }

    @Implementation
    protected static long CreateGamepadChannel(String server, int port) {
        return Handles.put(new Channel("gamepad", server, port));
    }

    @Implementation
    protected static void DestroyGamepadChannel(long channel) {
        destroyChannel(channel);
    }

    @Implementation
    protected static long CreateCursorChannel(String server, int port, boolean relative, InputEngine.CursorListener cursorListener) {
        return Handles.put(new CursorChannel(server, port, cursorListener));
    }

    @Implementation
    protected static void DestroyMouseChannel(long channel) {
        destroyChannel(channel);
    }

    @Implementation
    protected static long CreateBaseEngine(long inputChannel, long gamepadChannel, long mouseChannel) {
        Channel input = Handles.get(inputChannel, Channel.class);
        Channel gamepad = Handles.get(gamepadChannel, Channel.class);
        Channel mouse = Handles.get(mouseChannel, Channel.class);
        return input == null || gamepad == null || mouse == null ? 0 : Handles.put(new Engine(input, gamepad, mouse));
    }

    @Implementation
    protected static long CreateBaseEngine2(long inputChannel, long gamepadChannel) {
        Channel input = Handles.get(inputChannel, Channel.class);
        Channel gamepad = Handles.get(gamepadChannel, Channel.class);
        return input == null || gamepad == null ? 0 : Handles.put(new Engine(input, gamepad));
    }

    @Implementation
    protected static void Start(long engine) {
        Engine inputEngine = Handles.get(engine, Engine.class);
        if (inputEngine != null) {
            for (Channel channel : inputEngine.channels) {
                channel.line.start(channel);
            }
        }
    }

    @Implementation
    protected static void Stop(long engine) {
        Engine inputEngine = Handles.get(engine, Engine.class);
        if (inputEngine != null) {
            for (Channel channel : inputEngine.channels) {
                channel.line.stop();
            }
        }
    }

    @Implementation
    protected static void DestroyEngine(long pBaseInputDevice) {
        Handles.remove(pBaseInputDevice, Engine.class);
    }

    @Implementation
    protected static boolean OnFingerEvent(long pInputHandler, int id, boolean down, long msgTimestamp) {
        return send(pInputHandler, "finger " + id + " " + flag(down) + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean OnFingerMoveEvent(long pInputHandler, int count, int id, int x, int y, long msgTimestamp) {
        return send(pInputHandler, "fingermove " + count + " " + id + " " + x + " " + y + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean OnMouseAbsoluteMoveEvent(long pInputHandler, int count, int x, int y, long msgTimestamp) {
        return send(pInputHandler, "abs " + count + " " + x + " " + y + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean OnMouse1Event(long pInputHandler, boolean down, long msgTimestamp) {
        return send(pInputHandler, "mouse1 " + flag(down) + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean OnMouse2Event(long pInputHandler, boolean down, long msgTimestamp) {
        return send(pInputHandler, "mouse2 " + flag(down) + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean OnMouse3Event(long pInputHandler, boolean down, long msgTimestamp) {
        return send(pInputHandler, "mouse3 " + flag(down) + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean OnMouseX1Event(long pInputHandler, boolean down, long msgTimestamp) {
        return send(pInputHandler, "mousex1 " + flag(down) + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean OnMouseX2Event(long pInputHandler, boolean down, long msgTimestamp) {
        return send(pInputHandler, "mousex2 " + flag(down) + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean OnMouseRelativeMoveEvent(long pInputHandler, int dx, int dy, long msgTimestamp) {
        return send(pInputHandler, "rel " + dx + " " + dy + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean OnMouseHScrollEvent(long pInputHandler, int amount, long msgTimestamp) {
        return send(pInputHandler, "hscroll " + amount + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean OnMouseVScrollEvent(long pInputHandler, int amount, long msgTimestamp) {
        return send(pInputHandler, "vscroll " + amount + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean OnScanCodeEvent(long pInputHandler, int scanCode, boolean down, long msgTimestamp) {
        return send(pInputHandler, "scan " + scanCode + " " + flag(down) + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean OnUnicodeEvent(long pInputHandler, int code, boolean down, long msgTimestamp) {
        return send(pInputHandler, "unicode " + code + " " + flag(down) + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean OnVirtualKeyEvent(long pInputHandler, int virtualKey, boolean down, long msgTimestamp) {
        return send(pInputHandler, "vk " + virtualKey + " " + flag(down) + " " + msgTimestamp);
    }

    @Implementation
    protected static boolean CursorOnVideoChangedEvent(long pMouseHandler, long videoWidth, long videoHeight, float videoRatio) {
        return send(pMouseHandler, "video " + videoWidth + " " + videoHeight + " " + videoRatio);
    }

    @Implementation
    protected static boolean CursorOnViewScaledChangedEvent(long pMouseHandler, float scale) {
        return send(pMouseHandler, "scale " + scale);
    }

    @Implementation
    protected static boolean CursorOnViewTranslationChangedEvent(long pMouseHandler, int offsetX, int offsetY) {
        return send(pMouseHandler, "translate " + offsetX + " " + offsetY);
    }

    @Implementation
    protected static boolean CursorOnViewPositionChangedEvent(long pMouseHandler, long viewWidth, long viewHeight,
                                                              long containerWidth, long containerHeight) {
        return send(pMouseHandler, "position " + viewWidth + " " + viewHeight + " " + containerWidth + " " + containerHeight);
    }

    @Implementation
    protected static boolean InputOnVideoChangedEvent(long pInputHandler, long videoWidth, long videoHeight, float videoRatio) {
        return send(pInputHandler, "video " + videoWidth + " " + videoHeight + " " + videoRatio);
    }

    @Implementation
    protected static boolean InputOnViewScaledChangedEvent(long pInputHandler, float scale) {
        return send(pInputHandler, "scale " + scale);
    }

    @Implementation
    protected static boolean InputOnViewTranslationChangedEvent(long pInputHandler, int offsetX, int offsetY) {
        return send(pInputHandler, "translate " + offsetX + " " + offsetY);
    }

    @Implementation
    protected static boolean InputOnViewPositionChangedEvent(long pInputHandler, long viewWidth, long viewHeight,
                                                             long containerWidth, long containerHeight) {
        return send(pInputHandler, "position " + viewWidth + " " + viewHeight + " " + containerWidth + " " + containerHeight);
    }

    @Implementation
    protected static boolean OnGamepadAxisEvent(long pGamepadHandler, int iControllerNumber, int iAxis, int iValue) {
        return send(pGamepadHandler, "axis " + iControllerNumber + " " + iAxis + " " + iValue);
    }

    @Implementation
    protected static boolean OnGamepadHatEvent(long pGamepadHandler, int iControllerNumber, float x, float y) {
        return send(pGamepadHandler, "hat " + iControllerNumber + " " + x + " " + y);
    }

    @Implementation
    protected static boolean OnGamepadKeyEvent(long pGamepadHandler, int iControllerNumber, int iButton, boolean bDown) {
        return send(pGamepadHandler, "key " + iControllerNumber + " " + iButton + " " + flag(bDown));
    }

    @Implementation
    protected static boolean OnGamepadPlugged(long pGamepadHandler, int iControllerNumber) {
        return send(pGamepadHandler, "plugged " + iControllerNumber);
    }

    @Implementation
    protected static boolean OnGamepadUnplugged(long pGamepadHandler, int iControllerNumber) {
        return send(pGamepadHandler, "unplugged " + iControllerNumber);
    }
}
