package com.sylemex.shadow.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.Arrays;

/**
 * Stand-in for the device's account service, on top of Robolectric's own AccountManager shadow
 * (which keeps everything else it answers): the host has no notifyAccountAuthenticated, which
 * AccountUtils.addAccount calls after saving a token. As on a device, it answers whether the
 * account is known.
 */
@Implements(AccountManager.class)
public class ShadowDeviceAccountManager extends ShadowAccountManager {

    @Implementation
    protected boolean notifyAccountAuthenticated(Account account) {
        return Arrays.asList(getAccounts()).contains(account);
    }
}
