/*
 * Draws an analog stick as a shaded base circle with a knob, and reports the knob's position as
 * two axis values in -1..1 after a dead zone. handleTouch turns each touch into a distance and
 * angle from the centre and clamps the distance to the knob's travel radius. updateKnob then
 * converts that back into a knob position and normalised offsets. Listeners receive each changed
 * pair together with the two axis ids given at construction. A lift or cancel recentres the knob
 * and reports 0, 0.
 */
package com.sylemex.shadow.player.views.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.sylemex.shadow.common.utils.DisplayUtils;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class JoystickView extends DragResizeView {
    private final Paint knobPaint = new Paint();
    private final Paint ringPaint = new Paint();
    private final Paint basePaint = new Paint();
    private final List<JoystickListener> listeners = new ArrayList<>();

    private float baseRadius = 0.0f;
    private float knobRadius = 0.0f;

    private float knobX;
    private float knobY;
    private float knobOffsetX;
    private float knobOffsetY;
    private float centerX;
    private float centerY;
    /**
     * Polar form of the latest touch relative to the centre; while the view is pressed, the
     * distance is clamped to the knob's travel radius.
     */
    private double distance = 0.0;
    private double angle = 0.0;
    private final int axisX;
    private final int axisY;

    public JoystickView(Context context, int axisX, int axisY) {
        super(context);
        this.axisX = axisX;
        this.axisY = axisY;
        basePaint.setStyle(Paint.Style.FILL);
        basePaint.setDither(true);
        basePaint.setAntiAlias(true);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DisplayUtils.dpToPx(context, 4));
        ringPaint.setColor(Color.BLACK);

        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setColor(Color.WHITE);
    }

    private static double distance(float dx, float dy) {
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Angle measured from straight up (-y), increasing anticlockwise. Right (+x) is 3π/2 and down
     * is π. updateKnob reverses this mapping, so the two must change together.
     */
    private static double angle(float dx, float dy) {
        double angle = 0.0;

        if (dx == 0) {
            return dy > 0 ? Math.PI : angle;
        }

        if (dy == 0) {
            if (dx > 0) {
                return 3 * Math.PI / 2;
            } else if (dx < 0) {
                return Math.PI / 2;
            }
        }

        // Each quadrant adds an arctangent of a positive ratio to the angle of the direction it
        // starts from. For dx 10 and dy -10, up and to the right, this gives 3π/2 + π/4 = 7π/4.
        if (dx > 0) {
            if (dy < 0) {
                return 3 * Math.PI / 2 + (Math.atan(-dy / dx));
            } else {
                return Math.PI + (Math.atan((dx / dy)));
            }
        } else {
            if (dy > 0) {
                return Math.PI / 2 + (Math.atan((dy / -dx)));
            } else {
                return angle + (Math.atan((-dx / -dy)));
            }
        }
    }

    private void updateKnob() {
        // These are the clamped touch offset negated, because sin(π/2 - angle) is cos(angle). For
        // angle 0, straight up, dy is +distance, so knobY lands that distance above the centre.
        float maxKnobDistance = baseRadius - knobRadius;
        float dx = (float) (distance * Math.cos((Math.PI / 2) - angle));
        float dy = (float) (distance * Math.sin((Math.PI / 2) - angle));

        knobX = (getWidth() / 2) - dx;
        knobY = (getHeight() / 2) - dy;
        // Dividing by the travel radius gives -1..1, positive right and down, before the 0.13 dead
        // zone is applied.
        float newKnobOffsetX = normalizeAxis(0.13f, -dx / maxKnobDistance);
        float newKnobOffsetY = normalizeAxis(0.13f, -dy / maxKnobDistance);

        if (knobOffsetX != newKnobOffsetX || knobOffsetY != newKnobOffsetY) {
            knobOffsetX = newKnobOffsetX;
            knobOffsetY = newKnobOffsetY;

            notifyMoved(newKnobOffsetX, newKnobOffsetY);
        }
    }

    private boolean notifyMoved(float x, float y) {
        boolean handled = false;
        for (JoystickListener listener : listeners) {
            if (listener.onJoystickMoved(axisX, x, axisY, y)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Zeroes values within ±deadzone and rescales the rest so the output still reaches ±1. With
     * deadzone 0.13, 0.5 becomes 0.37 and then ((0.37 + 0.87) / 1.74) * 2 - 1 ≈ 0.425, while 1
     * stays 1.
     */
    private float normalizeAxis(float deadzone, float value) {
        float newVal;
        if (value < -deadzone) {
            newVal = value + deadzone;
        } else if (value > deadzone) {
            newVal = value - deadzone;
        } else {
            newVal = 0;
        }

        float minval = -1.0f + deadzone;
        float maxval = 1.0f - deadzone;
        newVal = ((newVal - minval) / (maxval - minval)) * 2 - 1;
        Timber.d("Val: " + newVal + " (" + (value < -deadzone ? value + deadzone : value > deadzone ? value - deadzone : 0) + ") [" + minval + ", " + maxval + "]");
        return newVal;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, baseRadius, basePaint);

        ringPaint.setColor(isPressed() ? getPressedColor() : getDefaultColor());
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, baseRadius, ringPaint);
        canvas.drawCircle(knobX, knobY, knobRadius, knobPaint);
    }

    public void addListener(JoystickListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        //Offset of the touch from the center of the view
        float dx = -(getWidth() / 2 - event.getX());
        float dy = -(getHeight() / 2 - event.getY());

        distance = distance(dx, dy);
        angle = angle(dx, dy);

        //Check if the distance from the center is bigger than the allowed area
        if (distance > (baseRadius - knobRadius)) {
            // Unless the view is already pressed, a touch beyond the travel radius, a first down
            // included, returns false before the switch. While pressed, the knob is pinned to the
            // edge at the touch's angle.
            if (isPressed()) {
                //If it is, put the knob back to the edge
                distance = (baseRadius - knobRadius);
            } else {
                //If it is bigger than the allowed area and you are not pressing it
                //return immediately, nothings going on here
                return false;
            }
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                setPressed(true);
                // A down falls through to updateKnob below, so the knob jumps straight to the
                // touch point.
                break;
            // A cancelled gesture ends like a lift: the knob recentres and the axes report 0.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                knobX = centerX;
                knobY = centerY;
                invalidate();

                // Reset the reported axis values
                if (knobOffsetX != 0.0f || knobOffsetY != 0.0f) {
                    knobOffsetX = 0.0f;
                    knobOffsetY = 0.0f;
                    notifyMoved(0.0f, 0.0f);
                }

                return true;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return false;
        }

        updateKnob();
        invalidate();
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base radius is 45% of the shorter side and the knob radius 7%. For 144 pixels that
        // gives a base radius of 64.8 and a knob radius of 10.08, so the knob can travel 54.72
        // pixels.
        float shorterSide = Math.min(w, h);
        baseRadius = (float) (0.45 * shorterSide);
        knobRadius = (float) (0.07 * shorterSide);
        // The resting and drawn knob position is the integer centre; a 145-pixel width gives 72.
        knobX = centerX = (w / 2);
        knobY = centerY = (h / 2);
        // RadialGradient rejects a radius of zero or less, so a zero-sized layout keeps whatever
        // shader the paint had.
        if (shorterSide > 0) {
            // The gradient's radius is the whole shorter side, while the base circle is 0.45 of
            // it. For 144 pixels the centre is transparent out to about 9.4 pixels, and the disc
            // ends at 64.8 pixels, before the 0.6 stop at 86.4.
            basePaint.setShader(new RadialGradient(centerX, centerY, shorterSide,
                    new int[]{Color.TRANSPARENT, 0xfcffffff, Color.WHITE},
                    new float[]{0.065f, 0.6f, 1.0f},
                    Shader.TileMode.CLAMP));
        }
        invalidate();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public interface JoystickListener {
        boolean onJoystickMoved(int axisX, float valueX, int axisY, float valueY);
    }
}
