package com.sylemex.shadow.player.control;

import android.support.annotation.Keep;

/**
 * Receives the microsleep reply, with an interval in microseconds.
 */
public interface CtrlChanUsleep {
    @Keep
    void onCtrlChanUsleep(int useconds);
}
