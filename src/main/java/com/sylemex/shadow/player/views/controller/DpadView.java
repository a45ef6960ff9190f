/*
 * Draws a four-way direction pad on a 3×3 grid of cells and turns touches into a direction of -1,
 * 0 or 1 on each axis. onSizeChanged sizes the cells, and handleTouch maps the touch point to a
 * cell and stores dirX and dirY. drawContent reads those values to fill the arrow of each active
 * direction with the pressed colour. Each change of direction goes to every registered
 * DpadListener, and a lift or cancel reports 0, 0 if a direction was active.
 */
package com.sylemex.shadow.player.views.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.sylemex.shadow.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class DpadView extends DragResizeView {
    private final Paint arrowPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final List<DpadListener> listeners = new ArrayList<>();

    private int cellWidth;
    private int cellHeight;
    /**
     * Current direction per axis, as -1, 0 or 1, where negative means left or up; handleTouch
     * compares against these values so listeners hear only changes.
     */
    private float dirX = 0;
    private float dirY = 0;

    public DpadView(Context context) {
        super(context);
        arrowPaint.setColor(Color.WHITE);
        arrowPaint.setDither(true);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeJoin(Paint.Join.ROUND);
        arrowPaint.setStrokeCap(Paint.Cap.ROUND);
        arrowPaint.setPathEffect(new CornerPathEffect(DisplayUtils.dpToPx(context, 5)));
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStrokeWidth(DisplayUtils.dpToPx(context, 2));

        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Calls every listener, without stopping at the first that returns true, and returns true if
     * any of them did.
     */
    private boolean notifyDirection(float x, float y) {
        boolean handled = false;
        for (DpadListener listener : listeners) {
            if (listener.onDirectionChanged(x, y)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        // Plus-sign outline made of the middle column and middle row of the grid, traced clockwise
        // from the top-left corner of the centre cell.
        Path path = new Path();
        path.moveTo(cellWidth * 1, cellHeight * 1);
        path.lineTo(cellWidth * 1, cellHeight * 0);
        path.lineTo(cellWidth * 2, cellHeight * 0);
        path.lineTo(cellWidth * 2, cellHeight * 1);
        path.lineTo(cellWidth * 3, cellHeight * 1);
        path.lineTo(cellWidth * 3, cellHeight * 2);
        path.lineTo(cellWidth * 2, cellHeight * 2);
        path.lineTo(cellWidth * 2, cellHeight * 3);
        path.lineTo(cellWidth * 1, cellHeight * 3);
        path.lineTo(cellWidth * 1, cellHeight * 2);
        path.lineTo(cellWidth * 0, cellHeight * 2);
        path.lineTo(cellWidth * 0, cellHeight * 1);
        path.lineTo(cellWidth * 1, cellHeight * 1);
        path.close();
        canvas.drawPath(path, arrowPaint);

        // Up arrow inside the top cell. Integer division keeps its points on whole pixels, so
        // 48-pixel cells put the tip at (72, 16) and the base from (64, 32) to (80, 32).
        path = new Path();
        path.moveTo(cellWidth * 1 + cellWidth / 2, cellHeight * 0 + cellHeight / 3);
        path.lineTo(cellWidth * 1 + cellWidth / 3, cellHeight * 0 + 2 * cellHeight / 3);
        path.lineTo(cellWidth * 1 + 2 * cellWidth / 3, cellHeight * 0 + 2 * cellHeight / 3);
        path.close();
        fillPaint.setColor(dirY < 0 ? getPressedColor() : getDefaultColor());
        canvas.drawPath(path, fillPaint);

        // The down, left and right arrows mirror the up one into their own cells, and each is
        // filled when its sign of dirY or dirX is active.
        path = new Path();
        path.moveTo(cellWidth * 1 + cellWidth / 2, cellHeight * 2 + 2 * cellHeight / 3);
        path.lineTo(cellWidth * 1 + cellWidth / 3, cellHeight * 2 + 1 * cellHeight / 3);
        path.lineTo(cellWidth * 1 + 2 * cellWidth / 3, cellHeight * 2 + 1 * cellHeight / 3);
        path.close();
        fillPaint.setColor(dirY > 0 ? getPressedColor() : getDefaultColor());
        canvas.drawPath(path, fillPaint);

        path = new Path();
        path.moveTo(cellWidth * 0 + cellWidth / 3, cellHeight * 1 + cellHeight / 2);
        path.lineTo(cellWidth * 0 + cellWidth * 2 / 3, cellHeight * 1 + cellHeight / 3);
        path.lineTo(cellWidth * 0 + cellWidth * 2 / 3, cellHeight * 1 + cellHeight * 2 / 3);
        path.close();
        fillPaint.setColor(dirX < 0 ? getPressedColor() : getDefaultColor());
        canvas.drawPath(path, fillPaint);

        path = new Path();
        path.moveTo(cellWidth * 2 + cellWidth * 2 / 3, cellHeight * 1 + cellHeight / 2);
        path.lineTo(cellWidth * 2 + cellWidth * 1 / 3, cellHeight * 1 + cellHeight / 3);
        path.lineTo(cellWidth * 2 + cellWidth * 1 / 3, cellHeight * 1 + cellHeight * 2 / 3);
        path.close();
        fillPaint.setColor(dirX > 0 ? getPressedColor() : getDefaultColor());
        canvas.drawPath(path, fillPaint);

        fillPaint.setColor(Color.WHITE);
        // Centre dot, its radius a sixth of the smaller cell side: 48-pixel cells give a radius of
        // 8.
        canvas.drawCircle((float) (cellWidth * 1.5), (float) (cellHeight * 1.5), Math.min(cellWidth, cellHeight) / 6, fillPaint);
    }

    public void addListener(DpadListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        float newDirX = 0;
        float newDirY = 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A touch left of the first column line or right of the second gives -1 or 1, and
                // rows work the same way, so corner cells give diagonals: with 48-pixel cells, a
                // touch at (10, 120) gives (-1, 1).
                if (event.getX() < cellWidth) {
                    newDirX = -1;
                } else if (event.getX() > 2 * cellWidth) {
                    newDirX = 1;
                }
                if (event.getY() < cellHeight) {
                    newDirY = -1;
                } else if (event.getY() > 2 * cellHeight) {
                    newDirY = 1;
                }

                // Only a change redraws and notifies. Moving inside one cell sends nothing, and
                // sliding back to the centre cell while still touching reports 0, 0.
                if (dirX != newDirX || dirY != newDirY) {
                    dirX = newDirX;
                    dirY = newDirY;
                    invalidate();
                    notifyDirection(newDirX, newDirY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Redraws every time, but reports 0, 0 only if a direction was active, so a
                // neutral report is not sent twice in a row.
                invalidate();
                if (dirX != 0.0f || dirY != 0.0f) {
                    dirX = 0.0f;
                    dirY = 0.0f;
                    notifyDirection(0.0f, 0.0f);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division drops the remainder: a 145-pixel width gives 48-pixel cells, and the
        // last pixel lies beyond the drawn grid, though a touch there still counts as right.
        cellWidth = w / 3;
        cellHeight = h / 3;
        invalidate();
    }

    public interface DpadListener {
        boolean onDirectionChanged(float x, float y);
    }
}
