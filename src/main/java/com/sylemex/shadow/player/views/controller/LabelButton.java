/*
 * Draws a round button with a centred text label and reports presses and releases of its key code
 * to registered listeners. handleTouch sets the view's pressed state, which drawContent reads for
 * the fill colour, and returns what the listeners return.
 */
package com.sylemex.shadow.player.views.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.sylemex.shadow.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class LabelButton extends DragResizeView {
    private final int keyCode;
    private final String label;
    private final Paint fillPaint = new Paint();
    private final TextPaint labelPaint = new TextPaint();
    private final List<ButtonListener> listeners = new ArrayList<>();
    private float centerX;
    private float centerY;

    public LabelButton(Context context, int keyCode, String label) {
        super(context);
        this.keyCode = keyCode;
        this.label = label;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(DisplayUtils.dpToPx(context, 11));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setAntiAlias(true);
    }

    /**
     * Both notify methods call every listener and return true if any did, so with no listeners a
     * press is reported as unhandled.
     */
    private boolean notifyPressed(int keyCode) {
        boolean handled = false;
        for (ButtonListener listener : listeners) {
            if (listener.onButtonPressed(keyCode)) {
                handled = true;
            }
        }
        return handled;
    }

    private boolean notifyReleased(int keyCode) {
        boolean handled = false;
        for (ButtonListener listener : listeners) {
            if (listener.onButtonReleased(keyCode)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        Rect textBounds = new Rect();
        // The paint's CENTER alignment centres the text horizontally. The baseline is lowered by
        // half the measured text height so the glyphs sit around the centre: 12-pixel-tall bounds
        // put it 6 pixels below.
        labelPaint.getTextBounds(label, 0, label.length(), textBounds);
        fillPaint.setColor(isPressed() ? getPressedColor() : getDefaultColor());
        // The radius is half the shorter side, so the circle fits a view that is not square.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, Math.min(getWidth(), getHeight()) / 2, fillPaint);
        canvas.drawText(label, centerX, centerY + (textBounds.height() / 2), labelPaint);
    }

    public void addListener(ButtonListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                setPressed(true);
                invalidate();
                return notifyPressed(keyCode);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                invalidate();
                return notifyReleased(keyCode);
            // Moves are taken but send nothing, so a press and its release are each reported once.
            case MotionEvent.ACTION_MOVE:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Centre of the label; integer division puts it on a whole pixel.
        centerX = w / 2;
        centerY = h / 2;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public interface ButtonListener {
        boolean onButtonPressed(int keyCode);

        boolean onButtonReleased(int keyCode);
    }
}
