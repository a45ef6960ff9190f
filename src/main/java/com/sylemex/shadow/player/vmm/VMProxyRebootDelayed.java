/*
 * Delayed-reboot callback carrying minutes, which VMProxyEngine rebroadcasts as an Intent.
 */
package com.sylemex.shadow.player.vmm;

import android.support.annotation.Keep;

public interface VMProxyRebootDelayed {
    @Keep
    void onVMProxyRebootDelayed(int minuteBeforeRebootNow);
}
