/*
 * Hello reply callback, passed to native Hello and implemented by VMProxyEngine.
 */
package com.sylemex.shadow.player.vmm;

import android.support.annotation.Keep;

public interface VMProxyHello {
    @Keep
    void onVMProxyHello(boolean success);
}
