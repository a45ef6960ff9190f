/*
 * Forwards mouse input to the engine: button changes, pointer movement, scrolling, and the
 * BACK/FORWARD keys that mice deliver as key events. Each device id is classified once, on first
 * sight, as a physical mouse or not, and the result is cached. Events are also accepted per event
 * when their source or tool type says mouse. Buttons are reported by XOR-ing each event's button
 * state with the state stored from the previous button event, so only changed buttons produce
 * calls. handleMove sends summed relative deltas when relative is false and a relative axis is
 * available, and absolute coordinates otherwise; setRelative switches between the two.
 */
package com.sylemex.shadow.player.input;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MouseInputHandler extends AbstractInputHandler {
    /**
     * Ends up true only when the setCursorVisibility method exists and both relative axis
     * constants could be read; any failure in the static block leaves it false.
     */
    private static boolean relativeAxisSupported;
    /**
     * Found by reflection when the class loads; stays null when the platform has no such method.
     */
    private static Method setCursorVisibilityMethod;
    /**
     * Values of MotionEvent.AXIS_RELATIVE_X and AXIS_RELATIVE_Y read by reflection. They are only
     * used while relativeAxisSupported is true.
     */
    private static int axisRelativeX;
    private static int axisRelativeY;
    private final Activity activity;
    private final InputManager inputManager;
    /**
     * Mouse-or-not classification per device id, filled by getDevice and never cleared.
     */
    private final SparseArray<EventInputDevice> inputDevices = new SparseArray<>();
    private float lastX = Integer.MIN_VALUE;
    private float lastY = Integer.MIN_VALUE;
    /**
     * Button bitmask saved after the previous button-related event; each new event's state is
     * compared with it to find which buttons changed.
     */
    private int buttonState = 0;
    /**
     * Starts true, so handleMove sends absolute coordinates until setRelative(false) is called.
     */
    private boolean relative = true;

    static {
        // Only this first lookup can set the flag to true; the two blocks after it can only clear
        // it, so it must run first.
        try {
            setCursorVisibilityMethod = InputManager.class.getMethod("setCursorVisibility", boolean.class);
            relativeAxisSupported = true;
        } catch (NoSuchMethodException e) {
            relativeAxisSupported = false;
        }

        // Reading the constant by reflection keeps class loading from failing on platforms where
        // the field is missing; the missing-field case simply clears the flag.
        try {
            //noinspection JavaReflectionMemberAccess
            Field axisRelativeXField = MotionEvent.class.getField("AXIS_RELATIVE_X");
            try {
                // A static field, so get takes null as its target; the boxed Integer is unboxed
                // into the int.
                axisRelativeX = (Integer) axisRelativeXField.get(null);
            } catch (IllegalAccessException e) {
                relativeAxisSupported = false;
            }
        } catch (NoSuchFieldException e) {
            relativeAxisSupported = false;
        }

        try {
            //noinspection JavaReflectionMemberAccess
            Field axisRelativeYField = MotionEvent.class.getField("AXIS_RELATIVE_Y");
            try {
                axisRelativeY = (Integer) axisRelativeYField.get(null);
            } catch (IllegalAccessException e) {
                relativeAxisSupported = false;
            }
        } catch (NoSuchFieldException e) {
            relativeAxisSupported = false;
        }
    }

    /**
     * Keeps the system InputManager so that getDevice can look up devices that have not been seen
     * before.
     */
    public MouseInputHandler(Activity activity) {
        this.activity = activity;
        inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
    }

    /**
     * Later events from the same id reuse the cached result without asking the InputManager again.
     */
    private EventInputDevice getDevice(int deviceId) {
        EventInputDevice inputDevice = inputDevices.get(deviceId);
        if (inputDevice == null) {
            // An id with no device (null) is cached as non-mouse. A device counts as a mouse only
            // if it exists, is not virtual, and supports the mouse or relative-mouse source.
            InputDevice device = inputManager.getInputDevice(deviceId);
            boolean isMouseDevice = false;
            if (device != null) {
                if (!device.isVirtual()) {
                    if (device.supportsSource(InputDevice.SOURCE_MOUSE)
                            || device.supportsSource(InputDevice.SOURCE_MOUSE_RELATIVE)) {
                        isMouseDevice = true;
                    }
                }
            }
            inputDevice = new EventInputDevice(isMouseDevice);
            inputDevices.put(deviceId, inputDevice);
        }
        return inputDevice;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (engine == null) {
            return false;
        }
        // The event passes when its device is classified as a mouse or when this event's own
        // source has the mouse bits.
        if (!getDevice(event.getDeviceId()).isMouseDevice()
                && (event.getSource() & InputDevice.SOURCE_MOUSE) == 0) {
            return false;
        }

        // BACK maps to the secondary button and FORWARD maps to the primary button; any other
        // action or key returns false.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        engine.mouseButton2(true, event.getEventTime());
                        return true;
                    case KeyEvent.ACTION_UP:
                        engine.mouseButton2(false, event.getEventTime());
                        return true;
                }
                // Without this break, a BACK event with another action would fall into the FORWARD
                // case.
                break;
            case KeyEvent.KEYCODE_FORWARD:
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        engine.mouseButton1(true, event.getEventTime());
                        return true;
                    case KeyEvent.ACTION_UP:
                        engine.mouseButton1(false, event.getEventTime());
                        return true;
                }
        }
        return false;
    }

    @Override
    public boolean onMotionEvent(MotionEvent event) {
        if (engine == null) {
            return false;
        }
        // Classification happens before the tool-type check, so even rejected events add their
        // device to the cache.
        EventInputDevice device = getDevice(event.getDeviceId());
        final int actionIndex = event.getActionIndex();
        // The tool type is read at the action index, so an event from a mouse tool passes even
        // when its device was classified as non-mouse.
        if (!device.isMouseDevice()
                && event.getToolType(actionIndex) != MotionEvent.TOOL_TYPE_MOUSE) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_BUTTON_PRESS:
            case MotionEvent.ACTION_BUTTON_RELEASE:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only bits that differ from the stored state are reported. For example a stored
                // PRIMARY (1) against an event with PRIMARY|SECONDARY (3) gives 2, so only
                // mouseButton2(true) is sent.
                int changedButtons = (event.getButtonState() ^ buttonState);

                if (changedButtons != 0) {
                    if ((changedButtons & MotionEvent.BUTTON_PRIMARY) != 0) {
                        if ((event.getButtonState() & MotionEvent.BUTTON_PRIMARY) != 0) {
                            engine.mouseButton1(true, event.getEventTime());
                        } else {
                            engine.mouseButton1(false, event.getEventTime());
                        }
                    }

                    // The stylus buttons drive the same engine buttons as the primary and
                    // secondary mouse buttons.
                    if ((changedButtons & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0) {
                        if ((event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0) {
                            engine.mouseButton1(true, event.getEventTime());
                        } else {
                            engine.mouseButton1(false, event.getEventTime());
                        }
                    }

                    if ((changedButtons & MotionEvent.BUTTON_SECONDARY) != 0) {
                        if ((event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0) {
                            engine.mouseButton2(true, event.getEventTime());
                        } else {
                            engine.mouseButton2(false, event.getEventTime());
                        }
                    }

                    if ((changedButtons & MotionEvent.BUTTON_STYLUS_SECONDARY) != 0) {
                        if ((event.getButtonState() & MotionEvent.BUTTON_STYLUS_SECONDARY) != 0) {
                            engine.mouseButton2(true, event.getEventTime());
                        } else {
                            engine.mouseButton2(false, event.getEventTime());
                        }
                    }

                    if ((changedButtons & MotionEvent.BUTTON_TERTIARY) != 0) {
                        if ((event.getButtonState() & MotionEvent.BUTTON_TERTIARY) != 0) {
                            engine.mouseButton3(true, event.getEventTime());
                        } else {
                            engine.mouseButton3(false, event.getEventTime());
                        }
                    }

                    if ((changedButtons & MotionEvent.BUTTON_BACK) != 0) {
                        if ((event.getButtonState() & MotionEvent.BUTTON_BACK) != 0) {
                            engine.mouseButtonX1(true, event.getEventTime());
                        } else {
                            engine.mouseButtonX1(false, event.getEventTime());
                        }
                    }

                    if ((changedButtons & MotionEvent.BUTTON_FORWARD) != 0) {
                        if ((event.getButtonState() & MotionEvent.BUTTON_FORWARD) != 0) {
                            engine.mouseButtonX2(true, event.getEventTime());
                        } else {
                            engine.mouseButtonX2(false, event.getEventTime());
                        }
                    }
                } else {
                    // A down without a change in button state, such as a touch-style event from a
                    // mouse tool, is a left press. It is kept as the primary button's state, so
                    // its up releases it above; other events that change nothing send nothing.
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            engine.mouseButton1(true, event.getEventTime());
                            // Returning here skips the update below, which would otherwise
                            // overwrite the remembered press with the event's unchanged button
                            // state.
                            buttonState = MotionEvent.BUTTON_PRIMARY;
                            return true;
                    }
                }

                // Update with the latest buttonState
                buttonState = event.getButtonState();
                return true;
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                return true;
            case MotionEvent.ACTION_SCROLL:
                // Scroll amounts are floats truncated toward zero, so 1.7 is sent as 1 and a
                // nonzero 0.5 is sent as 0.
                float distX = event.getAxisValue(MotionEvent.AXIS_HSCROLL, actionIndex);
                float distY = event.getAxisValue(MotionEvent.AXIS_VSCROLL, actionIndex);

                // Each axis is sent only when it is nonzero, horizontal before vertical.
                if (distX != 0) {
                    engine.mouseHScroll((int) distX, event.getEventTime());
                }
                if (distY != 0) {
                    engine.mouseVScroll((int) distY, event.getEventTime());
                }

                return true;
            // Other actions, such as hover enter or exit and cancel, are left unconsumed.
            default:
                return false;
        }
    }

    /**
     * Sums every historical sample batched into the event plus the current one, so motion between
     * deliveries is kept; for example history deltas 2 and 3 plus a current 1 give one move of 6.
     * The cast truncates only the total.
     */
    private void handleMove(MotionEvent event) {
        if (!relative) {
            if (relativeAxisSupported) {
                float moveX = 0f;
                float moveY = 0f;
                for (int i = 0; i < event.getHistorySize(); i++) {
                    moveX += event.getHistoricalAxisValue(axisRelativeX, i);
                    moveY += event.getHistoricalAxisValue(axisRelativeY, i);
                }
                moveX += event.getAxisValue(axisRelativeX);
                moveY += event.getAxisValue(axisRelativeY);

                engine.mouseRelativeMove((int) moveX, (int) moveY, event.getEventTime());
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                float moveX = 0f;
                float moveY = 0f;
                for (int i = 0; i < event.getHistorySize(); i++) {
                    moveX += event.getHistoricalAxisValue(MotionEvent.AXIS_RELATIVE_X, i);
                    moveY += event.getHistoricalAxisValue(MotionEvent.AXIS_RELATIVE_Y, i);
                }
                moveX += event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
                moveY += event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);

                engine.mouseRelativeMove((int) moveX, (int) moveY, event.getEventTime());
                return;
            }
        }

        // Uses the pointer at index 0 in view coordinates, with each coordinate truncated to an
        // int.
        engine.mouseAbsoluteMove((int) event.getX(), (int) event.getY(), event.getEventTime());
    }

    /**
     * Takes effect from the next move event; button and scroll handling do not read this flag.
     */
    public void setRelative(boolean relative) {
        this.relative = relative;
    }

    /**
     * Holds the cached mouse-or-not result for one device id; the value is fixed when the object
     * is created.
     */
    private static class EventInputDevice {
        private final boolean mouseDevice;

        private EventInputDevice(boolean mouseDevice) {
            this.mouseDevice = mouseDevice;
        }

        private boolean isMouseDevice() {
            return mouseDevice;
        }

        @Override
        public String toString() {
            return "EventInputDevice" +
                    "{isMouseDevice=" + mouseDevice +
                    '}';
        }
    }
}
