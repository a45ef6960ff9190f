/*
 * Lets the user pinch-zoom a TextureView up to five times and pan the zoomed picture with two
 * fingers, by keeping a Matrix that is applied through setTransform. Finger and stylus touches go
 * first to a ScaleGestureDetector, whose ScaleListener changes the shared scale and matrix.
 * onMotionEvent then reads the matrix back into matrixValues and, while zoomed or pinching, turns
 * two-finger moves into clamped translations. Each pan reports the scale and the negated offset to
 * the attached InputEngine, and attachEngine sends the current scale at once so a newly attached
 * engine starts in step.
 */
package com.sylemex.shadow.player.input;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

public class TextureZoomHandler extends AbstractInputHandler {

    private final TextureView textureView;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Position of the primary pointer at the previous down or two-finger move; each move pans by
     * the difference from it.
     */
    private float lastX, lastY;
    /**
     * Zoom factor, which onScale keeps between 1 and 5; it sets the pan limits, e.g. a
     * 1000-pixel-wide view at scale 2 can shift at most 1000 pixels left.
     */
    private float scale = 1.f;
    private Matrix matrix = new Matrix();
    /**
     * Scratch buffer filled by Matrix.getValues and indexed with the Matrix.MSCALE_X and MTRANS_X
     * style constants.
     */
    private float[] matrixValues = new float[9];
    /**
     * Set when a second finger lands while zoomed or pinching and cleared on the final ACTION_UP;
     * between those points moves are consumed.
     */
    private boolean twoFingerActive = false;

    public TextureZoomHandler(final TextureView textureView) {
        this.textureView = textureView;
        this.scaleDetector = new ScaleGestureDetector(textureView.getContext(), new ScaleListener());
        // Quick scale is off, so a double tap followed by a drag does not start a zoom; only
        // two-finger pinches scale.
        this.scaleDetector.setQuickScaleEnabled(false);
    }

    @Override
    public void attachEngine(InputEngine engine) {
        super.attachEngine(engine);
        if (engine != null) {
            engine.onViewScaledChanged(this.scale);
        }
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Keys are never handled here; returning false leaves them to other handlers.
        return false;
    }

    @Override
    public boolean onMotionEvent(MotionEvent event) {
        // The tool type is read for the pointer that caused this action; mouse and other tools
        // fall through untouched.
        final int toolType = event.getToolType(event.getActionIndex());
        if (toolType != MotionEvent.TOOL_TYPE_FINGER && toolType != MotionEvent.TOOL_TYPE_STYLUS) {
            return false;
        }


        // The detector must see the event before the matrix is read, because onScale may change
        // matrix and scale for this same event.
        scaleDetector.onTouchEvent(event);
        matrix.getValues(matrixValues);
        final boolean zoomed = matrixValues[Matrix.MSCALE_X] != 1 && matrixValues[Matrix.MSCALE_Y] != 1;
        if (zoomed || scaleDetector.isInProgress()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:

                    // getX and getY read pointer index 0, so with one or two fingers down the pan
                    // follows the first finger, and a third finger does not move the anchor.
                    if(event.getPointerCount() <= 2) {
                        lastX = event.getX();
                        lastY = event.getY();
                    }

                    // When the second finger lands, finger 0 is sent up to the engine at the
                    // current uptime, so the first finger's touch ends before the pan takes over.
                    if(event.getPointerCount() == 2) {
                        if(this.engine != null) {
                            this.engine.finger(0, false, SystemClock.uptimeMillis());
                        }
                        twoFingerActive = true;
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                {
                    if(event.getPointerCount() == 2) {
                        float xInc = 0, yInc= 0;
                        final float currentX = matrixValues[Matrix.MTRANS_X];
                        final float currentY = matrixValues[Matrix.MTRANS_Y];
                        final float renderWidth = textureView.getWidth();
                        final float renderHeight = textureView.getHeight();
                        // Largest leftward shift that keeps the scaled picture covering the view,
                        // width times (scale minus 1), so it is 0 at scale 1.
                        final float maxX = (renderWidth * this.scale) - renderWidth;
                        final float maxY = (renderHeight * this.scale) - renderHeight;
                       xInc = event.getX() - lastX;
                       yInc = event.getY() - lastY;
                        float usedScreenWidth = Math.round(renderWidth * scale);
                        float usedScreenHeight = Math.round(renderHeight * scale);

                        // Keep the translated viewport within [-max, 0] on each axis
                        if (usedScreenWidth < renderWidth) {
                            final float newY = currentY + yInc;
                            if (newY > 0) {
                                yInc = -currentY;
                            } else if (newY < -maxY) {
                                yInc = -(currentY + maxY);
                            }
                            xInc = 0;
                        } else if (usedScreenHeight < renderHeight) {
                            final float newX = currentX + xInc;
                            if (newX > 0) {
                                xInc = -currentX;
                            } else if (newX < -maxX) {
                                xInc = -(currentX + maxX);
                            }
                            yInc = 0;
                        } else {
                            // Example: width 1000 and scale 2 give maxX 1000; at MTRANS_X -900 a
                            // 200-pixel drag left would reach -1100, so xInc becomes -(-900 +
                            // 1000) = -100 and the offset stops at -1000.
                            final float newX = currentX + xInc;
                            if (newX > 0) {
                                xInc = -currentX;
                            } else if (newX < -maxX) {
                                xInc = -(currentX + maxX);
                            }
                            final float newY = currentY + yInc;
                            if (newY > 0) {
                                yInc = -currentY;
                            } else if (newY < -maxY) {
                                yInc = -(currentY + maxY);
                            }
                        }

                        // postTranslate applies after the existing scale, so the increments are in
                        // screen pixels.
                        matrix.postTranslate(xInc, yInc);
                        if(this.engine != null) {
                            // Values are read again after the translate so the engine gets the new
                            // offset, negated to a positive pixel count into the picture and
                            // truncated to int.
                            matrix.getValues(matrixValues);
                            this.engine.onViewScaledChanged(matrixValues[Matrix.MSCALE_X]);
                            this.engine.viewTranslated((int)-matrixValues[Matrix.MTRANS_X], (int)-matrixValues[Matrix.MTRANS_Y]);
                        }

                        textureView.setTransform(matrix);
                        textureView.invalidate();

                        // The anchor moves to the current position so the next move pans only by
                        // its own delta.
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                }
                break;
            }
        }

        // The last finger going up ends a two-finger gesture, whether or not the view is still
        // zoomed.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            twoFingerActive = false;
        }

        // The event is consumed during a pinch or a two-finger gesture, so single touches still
        // reach the other handlers. A further finger's down goes on as well, so the gesture
        // handler drops the tap and long press of the first finger.
        return event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN
                && (this.scaleDetector.isInProgress() || twoFingerActive);
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets every pinch begin; no condition blocks it.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Factor since the previous onScale call, multiplied into the running scale.
            float ratio = detector.getScaleFactor();
            final float renderWidth = textureView.getWidth();
            final float renderHeight = textureView.getHeight();
            final float oldScale = scale;

            // Scale
            scale *= ratio;
            // When clamped, ratio is recomputed so the matrix lands exactly on the limit: at scale
            // 4 a factor of 1.5 would give 6, so scale becomes 5 and ratio 5 / 4 = 1.25.
            if (scale > 5) {
                scale = 5;
                ratio = 5 / oldScale;
            } else if (scale < 1) {
                scale = 1;
                ratio = 1 / oldScale;
            }

            // At scale 1 the pivot is the view centre; otherwise it is the pinch focus, so the
            // point under the fingers stays put.
            if (renderWidth * scale <= renderWidth || renderHeight * scale <= renderHeight) {
                matrix.postScale(ratio, ratio, renderWidth / 2, renderHeight / 2);
            } else {
                matrix.postScale(ratio, ratio, detector.getFocusX(), detector.getFocusY());
            }

            // Bounds
            if (ratio < 1) {
                // Only after zooming out are the offsets clamped again into [-max, 0], with the
                // limits recomputed for the new scale.
                final float maxX = (renderWidth * scale) - renderWidth;
                final float maxY = (renderHeight * scale) - renderHeight;

                // Check if we can reset axis
                matrix.getValues(matrixValues);
                final float currentX = matrixValues[Matrix.MTRANS_X];
                final float currentY = matrixValues[Matrix.MTRANS_Y];

                // move viewport if would be out of bounds
                if (currentX < -maxX) {
                    matrix.postTranslate(-(currentX + maxX), 0);
                } else if (currentX > 0) {
                    matrix.postTranslate(-currentX, 0);
                }
                if (currentY < -maxY) {
                    matrix.postTranslate(0, -(currentY + maxY));
                } else if (currentY > 0) {
                    matrix.postTranslate(0, -currentY);
                }
            }
            // Returning true marks the factor as consumed, so the next getScaleFactor is measured
            // from this event.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }
}
