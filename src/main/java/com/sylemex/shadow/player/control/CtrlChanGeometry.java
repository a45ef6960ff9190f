package com.sylemex.shadow.player.control;

import android.support.annotation.Keep;

/**
 * Receives a geometry reply: width, height and a float third value.
 */
public interface CtrlChanGeometry {
    @Keep
    void onCtrlChanGeometry(int width, int height, float frameRate);
}
