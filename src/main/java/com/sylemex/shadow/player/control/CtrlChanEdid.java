package com.sylemex.shadow.player.control;

import android.support.annotation.Keep;

/**
 * Receives the reply to an EDID request: a success flag and a restart flag.
 */
public interface CtrlChanEdid {
    @Keep
    void onCtrlChanEdid(boolean success, boolean restart);
}
