/*
 * Version string callback that VMProxyEngine logs and rebroadcasts as an Intent.
 */
package com.sylemex.shadow.player.vmm;

import android.support.annotation.Keep;

public interface VMProxyVersion {
    @Keep
    void onVMProxyVersion(String versionString);
}
