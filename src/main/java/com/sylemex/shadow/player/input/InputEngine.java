/*
 * Wraps native input, gamepad and optional cursor channels, opened to the configured server ports,
 * under one native base engine, and forwards Android-side events to them through static native
 * calls. The constructor opens the channels and builds the engine, start and stop drive the
 * engine, and close destroys the engine before the channels. Keyboard, mouse and touch calls go to
 * the input channel handle and gamepad calls to the gamepad channel. View and video changes go to
 * the cursor channel when it exists and then to the input channel.
 */
package com.sylemex.shadow.player.input;

import android.support.annotation.Keep;

import com.sylemex.shadow.api.VmConfig;

import java.io.Closeable;

public class InputEngine implements Closeable
{

  /**
   * Each native call takes a handle returned by one of the Create functions; the Java side only
   * stores these longs, passes them back and tests the cursor one against zero.
   */
  private static native long CreateInputChannel(String server, int port, int protocol, boolean asyncMode);
  private static native void DestroyInputChannel(long channel);
  private static native long CreateGamepadChannel(String server, int port);
  private static native void DestroyGamepadChannel(long channel);
  private static native long CreateCursorChannel(String server, int port, boolean relative, CursorListener cursorListener);
  private static native void DestroyMouseChannel(long channel);
  private static native long CreateBaseEngine(long inputChannel, long gamepadChannel, long mouseChannel);
  private static native long CreateBaseEngine2(long inputChannel, long gamepadChannel);
  private static native void Start(long engine);
  private static native void Stop(long engine);
  private static native void DestroyEngine(long pBaseInputDevice);

  /**
   * The single-event wrappers below return these booleans straight to their caller.
   */
  private static native boolean OnFingerEvent(long pInputHandler, int id, boolean down, long msgTimestamp);
  private static native boolean OnFingerMoveEvent(long pInputHandler, int count, int id, int x, int y, long msgTimestamp);
  private static native boolean OnMouseAbsoluteMoveEvent(long pInputHandler, int count, int x, int y, long msgTimestamp);
  private static native boolean OnMouse1Event(long pInputHandler, boolean down, long msgTimestamp);
  private static native boolean OnMouse2Event(long pInputHandler, boolean down, long msgTimestamp);
  private static native boolean OnMouse3Event(long pInputHandler, boolean down, long msgTimestamp);
  private static native boolean OnMouseX1Event(long pInputHandler, boolean down, long msgTimestamp);
  private static native boolean OnMouseX2Event(long pInputHandler, boolean down, long msgTimestamp);
  private static native boolean OnMouseRelativeMoveEvent(long pInputHandler, int dx, int dy, long msgTimestamp);
  private static native boolean OnMouseHScrollEvent(long pInputHandler, int amount, long msgTimestamp);
  private static native boolean OnMouseVScrollEvent(long pInputHandler, int amount, long msgTimestamp);
  private static native boolean OnScanCodeEvent(long pInputHandler, int scanCode, boolean down, long msgTimestamp);
  private static native boolean OnUnicodeEvent(long pInputHandler, int code, boolean down, long msgTimestamp);
  private static native boolean OnVirtualKeyEvent(long pInputHandler, int virtualKey, boolean down, long msgTimestamp);

  private static native boolean CursorOnVideoChangedEvent(long pMouseHandler, long videoWidth, long videoHeight, float videoRatio);
  private static native boolean CursorOnViewScaledChangedEvent(long pMouseHandler, float scale);
  private static native boolean CursorOnViewTranslationChangedEvent(long pMouseHandler, int offsetX, int offsetY);
  private static native boolean CursorOnViewPositionChangedEvent(long pMouseHandler, long viewWidth, long viewHeight, long containerWidth, long containerHeight);
  private static native boolean InputOnVideoChangedEvent(long pInputHandler, long videoWidth, long videoHeight, float videoRatio);
  private static native boolean InputOnViewScaledChangedEvent(long pInputHandler, float scale);
  private static native boolean InputOnViewTranslationChangedEvent(long pInputHandler, int offsetX, int offsetY);
  private static native boolean InputOnViewPositionChangedEvent(long pInputHandler, long viewWidth, long viewHeight, long containerWidth, long containerHeight);

  /**
   * These take the gamepad channel handle, not the engine or input channel.
   */
  private static native boolean OnGamepadAxisEvent(long pGamepadHandler, int iControllerNumber, int iAxis, int iValue);
  private static native boolean OnGamepadHatEvent(long pGamepadHandler, int iControllerNumber, float x, float y);
  private static native boolean OnGamepadKeyEvent(long pGamepadHandler, int iControllerNumber, int iButton, boolean bDown);
  private static native boolean OnGamepadPlugged(long pGamepadHandler, int iControllerNumber);
  private static native boolean OnGamepadUnplugged(long pGamepadHandler, int iControllerNumber);

  /**
   * Native handles owned by this object, set once in the constructor and released in close.
   */
  private final long engine;
  private final long inputChannel;
  private final long gamepadChannel;
  private final long cursorChannel;

  public InputEngine(VmConfig config, boolean evdevMode, boolean evdevRelMouse, boolean cursorHandler, CursorListener cursorListener)
  {
    // evdevMode becomes the channel's asyncMode flag; the protocol argument is fixed at 2.
    inputChannel = CreateInputChannel(config.ip, config.inputPort, 2, evdevMode);
    gamepadChannel = CreateGamepadChannel(config.ip, config.gamepadPort);
    // 0 marks "no cursor channel", and every later use tests cursorChannel > 0 rather than the
    // flag, so a 0 returned by CreateCursorChannel is treated the same way.
    cursorChannel = cursorHandler ? CreateCursorChannel(config.ip, config.mousePort, evdevRelMouse, cursorListener) : 0;

    // The three-channel engine is built only when a cursor channel exists; with cursorHandler
    // false, cursorChannel is 0 and CreateBaseEngine2 gets just the input and gamepad channels.
    if (cursorChannel > 0)
    {
       engine = CreateBaseEngine(inputChannel, gamepadChannel, cursorChannel);
    } else {
       engine = CreateBaseEngine2(inputChannel, gamepadChannel);
    }

  }

  public void start()
  {
    // Drives the engine handle; the event methods below use channel handles and never go through
    // the engine.
    Start(engine);
  }

  public void stop()
  {
    Stop(engine);
  }

  @Override
  public void close()
  {
    // Teardown runs in reverse of creation: the engine built from the channels goes first. The
    // cursor channel is destroyed only if one was created.
    DestroyEngine(engine);

    if (cursorChannel > 0) DestroyMouseChannel(cursorChannel);
    DestroyGamepadChannel(gamepadChannel);
    DestroyInputChannel(inputChannel);

  }

  /**
   * Keyboard, mouse-button and touch events all target the input channel handle.
   */
  public boolean unicode(int code, boolean bState, long msgTimestamp)
  {
    return OnUnicodeEvent(inputChannel, code, bState, msgTimestamp);
  }

  public boolean scanCode(int code, boolean bState, long msgTimestamp)
  {
    return OnScanCodeEvent(inputChannel, code, bState, msgTimestamp);
  }

  public boolean virtualKey(int code, boolean bState, long msgTimestamp)
  {
    return OnVirtualKeyEvent(inputChannel, code, bState, msgTimestamp);
  }

  public boolean mouseButton1(boolean bState, long msgTimestamp)
  {
    return OnMouse1Event(inputChannel, bState, msgTimestamp);
  }

  public boolean mouseButton2(boolean bState, long msgTimestamp)
  {
    return OnMouse2Event(inputChannel, bState, msgTimestamp);
  }

  public boolean mouseButton3(boolean bState, long msgTimestamp)
  {
    return OnMouse3Event(inputChannel, bState, msgTimestamp);
  }

  public boolean mouseButtonX1(boolean bState, long msgTimestamp)
  {
    return OnMouseX1Event(inputChannel, bState, msgTimestamp);
  }

  public boolean mouseButtonX2(boolean bState, long msgTimestamp)
  {
    return OnMouseX2Event(inputChannel, bState, msgTimestamp);
  }

  public boolean mouseAbsoluteMove(int x, int y, long msgTimestamp)
  {
    // The count argument is fixed at 0 here and in fingerMove.
    return OnMouseAbsoluteMoveEvent(inputChannel, 0, x, y, msgTimestamp);
  }

  public boolean mouseRelativeMove(int dx, int dy, long msgTimestamp)
  {
    return OnMouseRelativeMoveEvent(inputChannel, dx, dy, msgTimestamp);
  }

  public boolean mouseHScroll(int amount, long msgTimestamp)
  {
    return OnMouseHScrollEvent(inputChannel, amount, msgTimestamp);
  }

  public boolean mouseVScroll(int amount, long msgTimestamp)
  {
    return OnMouseVScrollEvent(inputChannel, amount, msgTimestamp);
  }

  /**
   * bState true is a finger down and false a finger up for the given pointer id;
   * GestureInputHandler calls fingerMove before each down so the position is set first.
   */
  public boolean finger(int id, boolean bState, long msgTimestamp)
  {
    return OnFingerEvent(inputChannel, id, bState, msgTimestamp);
  }

  public boolean fingerMove(int id, int x, int y, long msgTimestamp)
  {
    return OnFingerMoveEvent(inputChannel, 0, id, x, y, msgTimestamp);
  }

  // Callback for cursor
  public interface CursorListener
  {
    @Keep
    void onNewCursor(boolean relative, int[] pixels, int width, int height,
          int stride, int hotspotX, int hotspotY);
  }


  /**
   * Notifies the cursor channel first and the input channel only if that succeeded, so a false
   * result can mean the input channel was never told. With no cursor channel, ok starts true and
   * only the input channel is called. The three view methods below follow the same pattern.
   */
  public boolean videoChanged(long videoWidth, long videoHeight, float videoRatio) {
     boolean ok = true;

     if (cursorChannel > 0)
     {
        ok = CursorOnVideoChangedEvent(cursorChannel, videoWidth, videoHeight, videoRatio);
     }

     if (ok)
     {
        ok =  InputOnVideoChangedEvent(inputChannel, videoWidth, videoHeight, videoRatio);
     }

     return ok;

  }

  public boolean onViewScaledChanged(float scale)
  {
     boolean ok = true;

     if (cursorChannel > 0)
     {
        ok = CursorOnViewScaledChangedEvent(cursorChannel, scale);
     }

     if (ok)
     {
        ok =  InputOnViewScaledChangedEvent(inputChannel, scale);
     }

     return ok;
  }

  public boolean viewTranslated(int offsetX, int offsetY)
  {
     boolean ok = true;

     if (cursorChannel > 0)
     {
        ok = CursorOnViewTranslationChangedEvent(cursorChannel, offsetX, offsetY);
     }

     if (ok)
     {
        ok =  InputOnViewTranslationChangedEvent(inputChannel, offsetX, offsetY);
     }

     return ok;
  }

  /**
   * The last two values fill the natives' container width and height parameters.
   */
  public boolean viewPositionChanged(long viewWidth, long viewHeight, long surfaceRatioWidth, long surfaceRatioHeight)
  {
     boolean ok = true;

     if (cursorChannel > 0)
     {
        ok = CursorOnViewPositionChangedEvent(cursorChannel, viewWidth, viewHeight, surfaceRatioWidth, surfaceRatioHeight);
     }

     if (ok)
     {
        ok =  InputOnViewPositionChangedEvent(inputChannel, viewWidth, viewHeight, surfaceRatioWidth, surfaceRatioHeight);
     }

     return ok;
  }
  /**
   * The controller number and values pass through unchanged to the gamepad channel.
   */
  public boolean gamepadAxis(int iControllerNumber, int iAxis, int iValue)
  {
     return OnGamepadAxisEvent(gamepadChannel, iControllerNumber, iAxis, iValue);
  }
  public boolean gamepadKey(int iControllerNumber, int iButton, boolean bDown)
  {
     return OnGamepadKeyEvent(gamepadChannel, iControllerNumber, iButton, bDown);
  }
  public boolean gamepadHat(int iControllerNumber, float x, float y)
  {
    return OnGamepadHatEvent(gamepadChannel, iControllerNumber, x, y);
  }
  public boolean gamepadPlugged(int iControllerNumber)
  {
    return OnGamepadPlugged(gamepadChannel, iControllerNumber);
  }
  public boolean gamepadUnplugged(int iControllerNumber)
  {
    return OnGamepadUnplugged(gamepadChannel, iControllerNumber);
  }


}
