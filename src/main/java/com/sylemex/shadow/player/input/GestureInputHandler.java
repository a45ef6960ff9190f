/*
 * Turns finger and stylus touches into remote input through GestureDetectorCompat callbacks: a
 * single-finger scroll becomes a touch drag, a confirmed single tap a button-1 click, a double tap
 * two button-1 clicks, and a long press a button-2 press and release. onMotionEvent feeds each
 * event to the detector and then to handlePointerUp, which ends any drag once the gesture
 * finishes. The dragging flag is shared by onScroll and handlePointerUp so that a finger-down sent
 * to the engine is later matched by a finger-up. Every engine call is skipped while no engine is
 * attached.
 */
package com.sylemex.shadow.player.input;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class GestureInputHandler extends AbstractInputHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    private GestureDetectorCompat gestureDetector;
    /**
     * True from the finger-down that onScroll sends until the finger-up sent by handlePointerUp or
     * by a scroll with more than one pointer.
     */
    private boolean dragging = false;

    public GestureInputHandler(Context context) {
        super();
        gestureDetector = new GestureDetectorCompat(context, this);
        // Long press must be enabled for onLongPress to fire, and the double-tap listener is what
        // delivers onSingleTapConfirmed and onDoubleTap.
        gestureDetector.setIsLongpressEnabled(true);
        gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Ends a drag when the last pointer lifts or the system cancels the gesture. getAction is
     * compared unmasked, so ACTION_POINTER_UP for pointer indexes other than 0 does not match.
     */
    private boolean handlePointerUp(MotionEvent event) {
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL) {
            // Only acts when a single pointer remains in the event; otherwise it returns false and
            // any drag keeps running.
            if (event.getPointerCount() == 1) {
                if (dragging) {
                    if (engine != null) {
                        engine.finger(event.getPointerId(event.getActionIndex()), false, event.getEventTime());
                    }
                    dragging = false;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyEvent(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onMotionEvent(MotionEvent motionEvent) {
        // Filters by the tool of the pointer that caused the action; mouse, eraser and unknown
        // tools get false and the event is left unconsumed.
        int toolType = motionEvent.getToolType(motionEvent.getActionIndex());

        if (toolType != MotionEvent.TOOL_TYPE_FINGER && toolType != MotionEvent.TOOL_TYPE_STYLUS) {
            return false;
        }

        // Both calls run before the OR so handlePointerUp sees every event even when the detector
        // consumes it; writing the two calls inside one || expression would skip handlePointerUp
        // whenever the detector returned true.
        boolean res1 = gestureDetector.onTouchEvent(motionEvent);
        boolean res2 = handlePointerUp(motionEvent);

        return res1 || res2;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent motionEvent, float distanceX, float distanceY) {
        if (motionEvent.getPointerCount() == 1) {
            //We wait until we have received a real drag before actually sending the touch event
            if (!dragging) {
                if (engine != null) {
                    // The first real scroll sends a move and then a finger-down at the current
                    // point, so the remote touch starts where the drag is now rather than at the
                    // original down point; the move after this block then repeats that position.
                    engine.fingerMove(motionEvent.getPointerId(motionEvent.getActionIndex()), (int) motionEvent.getX(), (int) motionEvent.getY(), motionEvent.getEventTime());
                    engine.finger(motionEvent.getPointerId(motionEvent.getActionIndex()), true, motionEvent.getEventTime());
                }
                dragging = true;
            }

            if (engine != null) {
                engine.fingerMove(motionEvent.getPointerId(motionEvent.getActionIndex()), (int) motionEvent.getX(), (int) motionEvent.getY(), motionEvent.getEventTime());
            }

            return true;
        } else {
            // A second pointer ends the drag with a finger-up, and the scroll is left unconsumed.
            if (dragging) {
                if (engine != null) {
                    engine.finger(motionEvent.getPointerId(motionEvent.getActionIndex()), false, motionEvent.getEventTime());
                }
                dragging = false;
            }

            return false;
        }
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        if (engine != null) {
            // Moves to the press point, then sends a button-2 press and release with the same
            // timestamp.
            engine.fingerMove(motionEvent.getPointerId(motionEvent.getActionIndex()), (int) motionEvent.getX(), (int) motionEvent.getY(), motionEvent.getEventTime());
            engine.mouseButton2(true, motionEvent.getEventTime());
            engine.mouseButton2(false, motionEvent.getEventTime());
        }
    }

    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent motionEvent, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        if (engine != null) {
            // The detector only confirms a single tap after the double-tap timeout passes without
            // a second tap, so this click arrives with that delay.
            engine.fingerMove(motionEvent.getPointerId(0), (int) motionEvent.getX(), (int) motionEvent.getY(), motionEvent.getEventTime());
            engine.mouseButton1(true, motionEvent.getEventTime());
            engine.mouseButton1(false, motionEvent.getEventTime());
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        if (engine != null) {
            // Two press and release pairs with one timestamp make a double click at the tap point;
            // the later events of the tap reach onDoubleTapEvent, which returns false.
            engine.fingerMove(motionEvent.getPointerId(motionEvent.getActionIndex()), (int) motionEvent.getX(), (int) motionEvent.getY(), motionEvent.getEventTime());
            engine.mouseButton1(true, motionEvent.getEventTime());
            engine.mouseButton1(false, motionEvent.getEventTime());
            engine.mouseButton1(true, motionEvent.getEventTime());
            engine.mouseButton1(false, motionEvent.getEventTime());
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }
}
