package com.sylemex.shadow.player.control;

import android.support.annotation.Keep;

/**
 * Receives the reply to a finish request, with a single success flag.
 */
public interface CtrlChanFinish {
    @Keep
    void onCtrlChanFinish(boolean success);
}
