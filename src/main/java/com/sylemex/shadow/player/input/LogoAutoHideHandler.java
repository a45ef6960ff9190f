/*
 * Shows the logo on any motion event and fades it out after five seconds without motion, never
 * consuming events.
 */
package com.sylemex.shadow.player.input;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sylemex.shadow.player.views.DraggableLogoView;

public class LogoAutoHideHandler extends AbstractInputHandler {
    private final DraggableLogoView logoView;
    private Runnable hideTask;

    public LogoAutoHideHandler(DraggableLogoView logoView) {
        this.logoView = logoView;
        this.hideTask = () -> {
            if (this.logoView.getVisibility() == View.VISIBLE) {
                this.logoView.fadeOut();
            }
        };
    }

    @Override
    public boolean onKeyEvent(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onMotionEvent(MotionEvent motionEvent) {
        // Removing the pending task first restarts the timer on each event, so the fade-out runs
        // only 5000 ms after the last motion event.
        logoView.removeCallbacks(hideTask);

        if (logoView.getVisibility() == View.GONE) {
            // fadeIn is called only from GONE, so a logo that is INVISIBLE stays as it is.
            logoView.fadeIn();
        }

        logoView.postDelayed(hideTask, 5000);

        return false;
    }

}
