package com.sylemex.shadow.player.control;

import android.support.annotation.Keep;

/**
 * Receives a version reply as two long values, named date and version.
 */
public interface CtrlChanVersion {
    @Keep
    void onCtrlChanVersion(long date, long version);
}
