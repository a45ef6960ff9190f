package com.sylemex.shadow.player.control;

import android.support.annotation.Keep;

/**
 * Receives video-mode replies with eight settings, called from native code by name.
 */
public interface CtrlChanVideo {
    @Keep
    void onCtrlChanVideo(int loop, int cursor, int quality, int display, int bitrate, int colorSpace, float colorRatio, int codec);
}
