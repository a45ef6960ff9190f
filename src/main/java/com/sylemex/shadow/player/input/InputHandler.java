/*
 * Contract for handlers that get an InputEngine, are offered key and motion events, and have start
 * and stop hooks.
 */
package com.sylemex.shadow.player.input;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface InputHandler {
    void attachEngine(InputEngine engine);
    boolean onKeyEvent(KeyEvent keyEvent);
    boolean onMotionEvent(MotionEvent motionEvent);

    void onStart();
    void onStop();
}
