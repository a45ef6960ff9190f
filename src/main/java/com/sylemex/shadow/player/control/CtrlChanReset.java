package com.sylemex.shadow.player.control;

import android.support.annotation.Keep;

/**
 * Receives a reset notice, flagging video, audio, EDID and device.
 */
public interface CtrlChanReset {
    @Keep
    void onCtrlChanReset(boolean video, boolean audio, boolean edid, boolean device);
}
