package com.sylemex.shadow.player.control;

import android.support.annotation.Keep;

/**
 * Receives the result of an update, with success and restart flags.
 */
public interface CtrlChanUpdate {
    @Keep
    void onCtrlChanUpdate(boolean success, boolean restart);
}
