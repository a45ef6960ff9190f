/*
 * Reboot result callback that VMProxyEngine implements and rebroadcasts as an Intent.
 */
package com.sylemex.shadow.player.vmm;

import android.support.annotation.Keep;

public interface VMProxyReboot {
    @Keep
    void onVMProxyReboot(boolean rebootSuccess);
}
