package com.sylemex.shadow.player.control;

import android.support.annotation.Keep;

/**
 * Receives the handshake reply as seven boolean flags, called from native code by name.
 */
public interface CtrlChanHandshake {
    @Keep
    void onCtrlChanHandshake(boolean audio, boolean video, boolean input, boolean silence, boolean tunnel, boolean ipv6, boolean virtual);
}
