package com.sylemex.shadow.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.Arrays;

/**
 * Stand-in for the device's account service, on top of Robolectric's own AccountManager shadow
 * (which keeps everything else it answers), where the host differs from a device in what
 * AccountUtils.addAccount calls: the host has no notifyAccountAuthenticated, which here answers
 * whether the account is known, and its addAccountExplicitly fails on a null user data value,
 * which a device stores as no value.
 */
@Implements(AccountManager.class)
public class ShadowDeviceAccountManager extends ShadowAccountManager {

    @Implementation
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        Bundle values = new Bundle();
        if (userdata != null) {
            for (String key : userdata.keySet()) {
                if (userdata.get(key) != null) values.putString(key, userdata.getString(key));
            }
        }
        return super.addAccountExplicitly(account, password, values);
    }

    @Implementation
    protected boolean notifyAccountAuthenticated(Account account) {
        return Arrays.asList(getAccounts()).contains(account);
    }
}
