package com.sylemex.shadow.player.control;

import android.support.annotation.Keep;

/**
 * Receives the reply to a flush request, with the three flags it carried.
 */
public interface CtrlChanFlush {
    @Keep
    void onCtrlChanFlush(boolean taskbarNotify, boolean renderNotify, boolean host);
}
