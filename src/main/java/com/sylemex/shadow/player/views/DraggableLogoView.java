/*
 * Image view that the user can drag around its FrameLayout parent, tap or context-click, and that
 * can fade in or out. Touches go only to a GestureDetectorCompat whose listener turns scrolls into
 * new left and top margins, so the parent's layout params must be FrameLayout ones. Taps and
 * context clicks become performClick and performContextClick. When the orientation changes, the
 * dragged position is dropped and the view returns to top centre with a 6 dp margin.
 */
package com.sylemex.shadow.player.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.sylemex.shadow.common.utils.DisplayUtils;

import timber.log.Timber;

public class DraggableLogoView extends AppCompatImageView {

    private final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());
    /**
     * Orientation at construction; onConfigurationChanged compares against it, so changes that
     * keep the orientation keep the dragged position.
     */
    private int lastOrientation = getResources().getConfiguration().orientation;

    public DraggableLogoView(Context context) {
        super(context);
    }

    public DraggableLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableLogoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void fadeIn() {
        // Alpha is reset to 0 and the view made visible as the 150 ms animation starts, so it
        // fades up from transparent even if it was gone or partly faded.
        this.animate()
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        DraggableLogoView.this.setVisibility(VISIBLE);
                        DraggableLogoView.this.setAlpha(0f);
                    }
                })
                .alpha(1f)
                .setDuration(150)
                .start();
    }

    public void fadeOut() {
        // Alpha is forced to 1 at the start, and the view becomes GONE only when the fade ends, so
        // it stays laid out while fading.
        this.animate()
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        DraggableLogoView.this.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        DraggableLogoView.this.setVisibility(GONE);
                    }
                })
                .alpha(0f)
                .setDuration(150)
                .start();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if(newConfig.orientation != lastOrientation) {
            Timber.d("Orientation changed, reseting icon position");
            lastOrientation = newConfig.orientation;
            int margin = DisplayUtils.dpToPx(getContext(), 6);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            // Resetting margins and gravity undoes the left and top placement with NO_GRAVITY that
            // dragging leaves behind.
            params.setMargins(margin, margin, margin, margin);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            requestLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event goes to the detector and its result decides consumption; onDown returning
        // true is what keeps the rest of a drag arriving.
        return gestureDetector.onTouchEvent(ev);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Adds the gap between the down event's and this event's view-relative x to getX; e.g.
            // getX 100, e1.x 30 and e2.x 50 give a leftMargin of 120.
            float newX = getX() + (e2.getX() - e1.getX());
            float newY = getY() + (e2.getY() - e1.getY());


            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.leftMargin = (int)newX;
            params.topMargin= (int)newY;
            // NO_GRAVITY makes the margins act as plain left and top offsets in place of the
            // top-centre placement.
            params.gravity = Gravity.NO_GRAVITY;
            requestLayout();

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return DraggableLogoView.this.performClick();
        }

        @Override
        public boolean onContextClick(MotionEvent e) {
            return DraggableLogoView.this.performContextClick(e.getX(), e.getY());
        }
    }
}
