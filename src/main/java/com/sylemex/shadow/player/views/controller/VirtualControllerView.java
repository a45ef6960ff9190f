/*
 * Hosts an on-screen gamepad in a FrameLayout and forwards its controls to an InputEngine as pad
 * 1. Each size change removes the previous controls and lays out a fixed set of labelled buttons,
 * a direction pad and two sticks, with this view registered as the listener of each. The listener
 * callbacks turn button, hat and stick events into gamepadKey, gamepadHat and gamepadAxis calls,
 * and do nothing while no engine is set. A configure button from the inflated layout toggles edit
 * mode on every control.
 */
package com.sylemex.shadow.player.views.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sylemex.shadow.R;
import com.sylemex.shadow.common.utils.DisplayUtils;
import com.sylemex.shadow.player.input.GamepadInputHandler;
import com.sylemex.shadow.player.input.InputEngine;

import timber.log.Timber;

public class VirtualControllerView extends FrameLayout implements LabelButton.ButtonListener, DpadView.DpadListener, JoystickView.JoystickListener {
    private final LocalBroadcastManager broadcastManager;
    private InputEngine inputEngine = null;
    private IntentReceiver actionReceiver = new IntentReceiver();

    public VirtualControllerView(Context context) {
        this(context, null);
    }

    public VirtualControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * All the constructors end here; the local broadcast manager is fetched once and reused on
     * attach and detach.
     */
    public VirtualControllerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    private LabelButton createButton(int keycode, String label) {
        LabelButton button = new LabelButton(getContext(), keycode, label);
        button.addListener(this);
        return button;
    }

    private JoystickView createJoystick(int axisX, int axisY) {
        JoystickView joystick = new JoystickView(getContext(), axisX, axisY);
        joystick.addListener(this);
        return joystick;
    }

    private void removeButtons() {
        // Iterate backwards so removing a child does not skip the next one
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // Only DragResizeView children are removed, so the inflated configure button stays.
            if (child instanceof DragResizeView) {
                removeView(child);
            }
        }
    }

    private DpadView createDpad() {
        DpadView dpad = new DpadView(getContext());
        dpad.addListener(this);
        return dpad;
    }

    /**
     * These layout params carry no gravity, so the margins put the child's top-left corner at x,
     * y. All four values are in pixels.
     */
    public void addControl(DragResizeView view, int x, int y, int w, int h) {
        LayoutParams params = new LayoutParams(w, h);
        params.leftMargin = x;
        params.topMargin = y;
        addView(view, params);
        Timber.d("Adding : " + view.getClass().getSimpleName()  + " [" + w + ", " + h + "], [" + x + ", " + y + "]");
    }

    @Override
    public boolean onDirectionChanged(float x, float y) {
        if (inputEngine != null) {
            // x and y arrive as -1, 0 or 1 from the direction pad and are passed on as the hat of
            // pad 1.
            inputEngine.gamepadHat(1, x, y);
        }
        return true;
    }

    @Override
    public boolean onButtonPressed(int keyCode) {
        if (inputEngine != null) {
            switch (keyCode) {
                // L2 and R2 are sent as trigger axes rather than buttons, pinned to the ends of
                // the short range: Short.MAX_VALUE on press and Short.MIN_VALUE on release.
                case KeyEvent.KEYCODE_BUTTON_L2:
                    inputEngine.gamepadAxis(1, GamepadInputHandler.axisToNativeIndex(MotionEvent.AXIS_LTRIGGER), Short.MAX_VALUE);
                    break;
                case KeyEvent.KEYCODE_BUTTON_R2:
                    inputEngine.gamepadAxis(1, GamepadInputHandler.axisToNativeIndex(MotionEvent.AXIS_RTRIGGER), Short.MAX_VALUE);
                    break;
                default:
                    inputEngine.gamepadKey(1, GamepadInputHandler.mapKeyToButton(keyCode), true);
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean onJoystickMoved(int axisX, float valueX, int axisY, float valueY) {
        // Both axes go out in a pad's slots with -1..1 scaled to a short, and Y (AXIS_Y, AXIS_RZ)
        // inverted, as GamepadInputHandler sends them.
        if (inputEngine != null) {
            // The cast truncates: a value of 0.5 gives 16383 on X, and the sign flip on Y gives
            // -16383.
            inputEngine.gamepadAxis(1, GamepadInputHandler.axisToNativeIndex(axisX), (int) (valueX * Short.MAX_VALUE));
            inputEngine.gamepadAxis(1, GamepadInputHandler.axisToNativeIndex(axisY), (int) (-valueY * Short.MAX_VALUE));
        }
        return true;
    }

    @Override
    public boolean onButtonReleased(int keyCode) {
        if (inputEngine != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BUTTON_L2:
                    inputEngine.gamepadAxis(1, GamepadInputHandler.axisToNativeIndex(MotionEvent.AXIS_LTRIGGER), Short.MIN_VALUE);
                    break;
                case KeyEvent.KEYCODE_BUTTON_R2:
                    inputEngine.gamepadAxis(1, GamepadInputHandler.axisToNativeIndex(MotionEvent.AXIS_RTRIGGER), Short.MIN_VALUE);
                    break;
                default:
                    // Mirrors onButtonPressed, sending false for the same mapped button that the
                    // press set to true.
                    inputEngine.gamepadKey(1, GamepadInputHandler.mapKeyToButton(keyCode), false);
                    break;
            }
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter intentFilter = new IntentFilter();
        broadcastManager.registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Tells the engine pad 1 is gone when the view leaves the window; setInputEngine plugs it
        // in. The receiver registered on attach is dropped.
        super.onDetachedFromWindow();
        broadcastManager.unregisterReceiver(actionReceiver);
        if (inputEngine != null) {
            inputEngine.gamepadUnplugged(1);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain this id, or findViewById returns null and
        // setOnClickListener throws. Children are walked at click time, so the controls rebuilt by
        // onSizeChanged are toggled too.
        findViewById(R.id.virtual_controller_configure_button).setOnClickListener(v -> {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof DragResizeView) {
                    ((DragResizeView) child).toggleEditMode();
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilding on every size change replaces the current controls with new ones at these
        // default positions and sizes.
        removeButtons();
        // Offsets and sizes are in dp, passed through dpToPx, with a 5dp gap around 48dp buttons.
        // L2 starts at 58 = 5 + 48 + 5, and R1 sits 5dp from the right edge at w - 53.
        addControl(createButton(KeyEvent.KEYCODE_BUTTON_L1, "L1"), DisplayUtils.dpToPx(getContext(), 5), DisplayUtils.dpToPx(getContext(), 5), DisplayUtils.dpToPx(getContext(), 48), DisplayUtils.dpToPx(getContext(), 48));
        addControl(createButton(KeyEvent.KEYCODE_BUTTON_L2, "L2"), DisplayUtils.dpToPx(getContext(), 58), DisplayUtils.dpToPx(getContext(), 5), DisplayUtils.dpToPx(getContext(), 48), DisplayUtils.dpToPx(getContext(), 48));
        // In dp, SELECT spans w/2 - 68 to w/2 - 20 and START spans w/2 + 20 to w/2 + 68, a pair
        // mirrored about the middle with a 40dp gap between them.
        addControl(createButton(KeyEvent.KEYCODE_BUTTON_SELECT, "SELECT"), w / 2 - DisplayUtils.dpToPx(getContext(), 68), DisplayUtils.dpToPx(getContext(), 5), DisplayUtils.dpToPx(getContext(), 48), DisplayUtils.dpToPx(getContext(), 48));
        addControl(createButton(KeyEvent.KEYCODE_BUTTON_START, "START"), w / 2 + DisplayUtils.dpToPx(getContext(), 20), DisplayUtils.dpToPx(getContext(), 5), DisplayUtils.dpToPx(getContext(), 48), DisplayUtils.dpToPx(getContext(), 48));
        addControl(createButton(KeyEvent.KEYCODE_BUTTON_R1, "R1"), w - DisplayUtils.dpToPx(getContext(), 53), DisplayUtils.dpToPx(getContext(), 5), DisplayUtils.dpToPx(getContext(), 48), DisplayUtils.dpToPx(getContext(), 48));
        addControl(createButton(KeyEvent.KEYCODE_BUTTON_R2, "R2"), w - DisplayUtils.dpToPx(getContext(), 106), DisplayUtils.dpToPx(getContext(), 5), DisplayUtils.dpToPx(getContext(), 48), DisplayUtils.dpToPx(getContext(), 48));
        addControl(createDpad(), DisplayUtils.dpToPx(getContext(), 5), DisplayUtils.dpToPx(getContext(), 58), DisplayUtils.dpToPx(getContext(), 144), DisplayUtils.dpToPx(getContext(), 144));
        // Y, B, X and A form a diamond. Y and A share the column at w - 101, and X and B sit 48dp
        // either side of it, at w - 149 and w - 53, one row lower.
        addControl(createButton(KeyEvent.KEYCODE_BUTTON_Y, "Y"), w - DisplayUtils.dpToPx(getContext(), 101), DisplayUtils.dpToPx(getContext(), 58), DisplayUtils.dpToPx(getContext(), 48), DisplayUtils.dpToPx(getContext(), 48));
        addControl(createButton(KeyEvent.KEYCODE_BUTTON_B, "B"), w - DisplayUtils.dpToPx(getContext(), 53), DisplayUtils.dpToPx(getContext(), 106), DisplayUtils.dpToPx(getContext(), 48), DisplayUtils.dpToPx(getContext(), 48));
        addControl(createButton(KeyEvent.KEYCODE_BUTTON_X, "X"), w - DisplayUtils.dpToPx(getContext(), 149), DisplayUtils.dpToPx(getContext(), 106), DisplayUtils.dpToPx(getContext(), 48), DisplayUtils.dpToPx(getContext(), 48));
        addControl(createButton(KeyEvent.KEYCODE_BUTTON_A, "A"), w - DisplayUtils.dpToPx(getContext(), 101), DisplayUtils.dpToPx(getContext(), 154), DisplayUtils.dpToPx(getContext(), 48), DisplayUtils.dpToPx(getContext(), 48));
        // The sticks and the LS and RS buttons share a row starting 149dp above the bottom, which
        // leaves 5dp under the 144dp sticks. The left stick reports AXIS_X and AXIS_Y, and the
        // right one AXIS_Z and AXIS_RZ.
        addControl(createJoystick(MotionEvent.AXIS_X, MotionEvent.AXIS_Y), DisplayUtils.dpToPx(getContext(), 5), h - DisplayUtils.dpToPx(getContext(), 149), DisplayUtils.dpToPx(getContext(), 144), DisplayUtils.dpToPx(getContext(), 144));
        addControl(createButton(KeyEvent.KEYCODE_BUTTON_THUMBL, "LS"), DisplayUtils.dpToPx(getContext(), 154), h - DisplayUtils.dpToPx(getContext(), 149), DisplayUtils.dpToPx(getContext(), 48), DisplayUtils.dpToPx(getContext(), 48));
        addControl(createButton(KeyEvent.KEYCODE_BUTTON_THUMBR, "RS"), w - DisplayUtils.dpToPx(getContext(), 202), h - DisplayUtils.dpToPx(getContext(), 149), DisplayUtils.dpToPx(getContext(), 48), DisplayUtils.dpToPx(getContext(), 48));
        addControl(createJoystick(MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ), w - DisplayUtils.dpToPx(getContext(), 149), h - DisplayUtils.dpToPx(getContext(), 149), DisplayUtils.dpToPx(getContext(), 144), DisplayUtils.dpToPx(getContext(), 144));
        // Added during layout, the controls are measured and placed in the next pass.
        post(this::requestLayout);
    }

    /**
     * May be null. All callbacks then do nothing but still report the event as handled. An engine
     * is told that pad 1 is plugged in.
     */
    public void setInputEngine(InputEngine inputEngine) {
        this.inputEngine = inputEngine;
        if (inputEngine != null) {
            inputEngine.gamepadPlugged(1);
        }
    }

    private class IntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent leaves action null, so both cases end at the early return.
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }
            if (action == null) {
                return;
            }

        }
    }
}
