/*
 * Base view that draws subclass content and, in edit mode, an outline on top, turning drags into
 * repositioning or resizing inside a FrameLayout parent. onTouchEvent sends events either to the
 * subclass's handleTouch or to a gesture detector. The detector's listener records the start size
 * on each down, flips between move and resize on a double tap, and calls moveView or resizeView on
 * each scroll. editMode, moveMode and the start size are shared between that listener, the drawing
 * code and the move and resize helpers.
 */
package com.sylemex.shadow.player.views.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.sylemex.shadow.common.BaseView;
import com.sylemex.shadow.common.utils.DisplayUtils;

/**
 * This class handles :
 *  - double tap to toggle resize/move
 *  - resize when dragging in resize mode. The size changes by the distance between initial touched pos and new pos
 *  - move when dragging in move mode. The pos changes by the distance between initial touched pos and new pos
 *
 * by default, edit mode is not activated and touch events go to {@link #handleTouch(MotionEvent)}.
 * Calling {@link #toggleEditMode()} activates edit mode.
 * When edit mode is activated, you cannot cancel it, unless you call again {@link #toggleEditMode()}
 */
public abstract class DragResizeView extends BaseView {

    /**
     * Stroke-only paint for the edit-mode outline. Its colour is set again on every draw from the
     * current mode and pressed state.
     */
    private final Paint paint = new Paint();

    private boolean editMode = false;
    /**
     * Starts true, so the first drag after entering edit mode moves the view, and a double tap
     * flips it. Toggling edit mode does not reset it.
     */
    private boolean moveMode = true;
    /**
     * Size at the last down event. Resizing is measured from this fixed base for the whole drag,
     * so scroll steps do not compound.
     */
    private float startWidth = 0.f;
    private float startHeight = 0.f;

    private final GestureDetectorCompat gestureDetector;


    protected DragResizeView(Context context) {
        super(context);

        GestureListener gestureListener = new GestureListener();
        // One listener serves ordinary gestures and, through setOnDoubleTapListener, double taps
        // as well.
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        gestureDetector.setOnDoubleTapListener(gestureListener);

        paint.setStrokeWidth(DisplayUtils.dpToPx(context, 4.f));
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Switches touch routing: while edit mode is on, onTouchEvent feeds the gesture detector
     * instead of handleTouch.
     */
    public void toggleEditMode() {
        editMode = ! editMode;
        // The invalidate makes onDraw add or drop the outline straight away.
        invalidate();
    }

    /**
     * Drawn first in onDraw, so the edit outline always lies on top of it.
     */
    protected abstract void drawContent(Canvas canvas);

    /**
     * Receives every touch event while edit mode is off, and its return value becomes
     * onTouchEvent's.
     */
    public abstract boolean handleTouch(MotionEvent event);

    /**
     * Coordinates are local to this view. Because the view moves between scroll events, end minus
     * start is how far the finger has drifted from the point it grabbed. Adding that to the
     * current position puts the grabbed point back under the finger. Example: grabbed at (10,10),
     * finger now at (25,40), view at x 100 and y 50, giving new margins of 115 and 80.
     */
    protected void moveView(int startX, int startY, int endX, int endY) {
        final int diffX = endX - startX;
        final int diffY = endY - startY;

        final int newX = (int) getX() + diffX;
        final int newY = (int) getY() + diffY;

        // The parent must be a FrameLayout or this cast throws. The margins place the view, and
        // requestLayout applies them.
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.leftMargin = newX;
        lp.topMargin = newY;

        requestLayout();
    }

    /**
     * Width and height are the size at the down event plus the finger's offset from the down
     * point. Each is clamped to at least 20 dp as converted by DisplayUtils.dpToPx. Example: start
     * 200 by 100, drag from (50,50) to (80,20), giving width 230 and height 70.
     */
    protected void resizeView(int startX, int startY, int endX, int endY) {
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        final int newHeight, newWidth;
        newHeight = (int) (startHeight + (endY - startY));
        newWidth = (int) (startWidth + (endX - startX));
        lp.height = Math.max(newHeight, DisplayUtils.dpToPx(getContext(), 20.f));
        lp.width = Math.max(newWidth, DisplayUtils.dpToPx(getContext(), 20.f));

        requestLayout();
    }

    /**
     * The colour is picked for three states: outside edit mode, moving and resizing.
     * getPressedColor makes the same choice for the pressed state.
     */
    protected int getDefaultColor() {
        return !editMode ? 0xf0888888 : moveMode ? 0xf0ff0000 : 0xf000ff00;
    }

    protected int getPressedColor() {
        return !editMode ? 0xf00000ff : moveMode ? 0xf0fa0000 : 0xf000fa00;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);
        if (editMode) {
            // The colour is chosen on each draw because the mode and the pressed state can change
            // between frames.
            paint.setColor(isPressed() ? getPressedColor() : getDefaultColor());
            canvas.drawRect(0.f, 0.f, getWidth(), getHeight(), paint);
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In edit mode every event is consumed, whatever the detector returns, so the view keeps
        // receiving the rest of the gesture.
        if (editMode) {
            gestureDetector.onTouchEvent(event);
            return true;
        } else {
            return handleTouch(event);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Captured on every down, so each drag resizes from the size the view had when that
            // drag began.
            startWidth = getWidth();
            startHeight = getHeight();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (editMode) {
                // A double tap flips between moving and resizing, and invalidate recolours the
                // outline.
                moveMode = !moveMode;
                invalidate();
                return true;
            }

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent toEvent, float distanceX, float distanceY) {
            // Each scroll passes the gesture's original down event and the latest event rather
            // than per-step distances, so both helpers work from offsets against the start.
            if (editMode) {
                if (moveMode) {
                    moveView((int) downEvent.getX(), (int) downEvent.getY(), (int) toEvent.getX(), (int) toEvent.getY());
                } else {
                    resizeView((int) downEvent.getX(), (int) downEvent.getY(), (int) toEvent.getX(), (int) toEvent.getY());
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returning false leaves single taps unhandled.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // do nothing
            return false;
        }
    }
}
