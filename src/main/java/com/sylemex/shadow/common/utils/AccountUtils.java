/*
 * Helpers over AccountManager for the app's single account type: creating the account, reading its
 * user data, and getting, setting, invalidating or dropping its full-access token. Every lookup
 * takes the first account of the type, and addAccount removes all existing ones before adding,
 * which keeps at most one. With no account, getters return null or an empty string and setters do
 * nothing. Version checks pick the newer removal and authentication calls where the platform has
 * them.
 */
package com.sylemex.shadow.common.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import timber.log.Timber;

import java.io.IOException;
import java.util.Map;

public final class AccountUtils {

  // Types
  public static final String PARAM_TYPE_FULL = "FullAccess";

  public static Account getAccount(Context context) {
    AccountManager accountManager = AccountManager.get(context);
    Account[] accounts = accountManager.getAccountsByType("com.sylemex.shadow");
    // With several accounts, the first one returned is used; with none, the result is null.
    if (accounts.length > 0) {
      return accounts[0];
    }
    return null;
  }

  public static Account addAccount(Context context, String username, String password, String authToken,
                                   Map<String, Object> extraData) {
    AccountManager accountManager = AccountManager.get(context);
    final Account[] accounts = accountManager.getAccountsByType("com.sylemex.shadow");
    // Clears any earlier sign-in so the new account is the only one of its type.
    for (Account existingAccount : accounts) {
      // removeAccountExplicitly is only available from API 22
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        accountManager.removeAccountExplicitly(existingAccount);
      } else {
        //noinspection deprecation
        accountManager.removeAccount(existingAccount, null, null);
      }
    }

    Account account = new Account(username, "com.sylemex.shadow");
    Bundle userData = new Bundle();


    if (extraData != null) {
      for (Map.Entry<String, Object> entry : extraData.entrySet()) {
        // Values are stored with toString; a null value is stored as null.
        userData.putString(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
      }
    }

    accountManager.addAccountExplicitly(account, password, userData);
    // An empty or null token stores nothing.
    if (!TextUtils.isEmpty(authToken)) {
      accountManager.setAuthToken(account, PARAM_TYPE_FULL, authToken);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        accountManager.notifyAccountAuthenticated(account);
      }
    }

    return account;
  }

  public static String getUserData(Context context, String key) {
    Account account = getAccount(context);
    AccountManager am = AccountManager.get(context);
    // With no account present there is no user data.
    return account != null ? am.getUserData(account, key) : null;
  }

  public static String getAuthToken(Context context) throws IOException {
    final Account account = getAccount(context);
    if (account != null) {
      // Use blocking method for auth token
      try {
        // Blocks until a token is ready, so it must not run on the main thread. IOException goes
        // to the caller, while authenticator and cancel errors are logged and fall through to the
        // empty string.
        return AccountManager.get(context).blockingGetAuthToken(account, PARAM_TYPE_FULL, true);
      } catch (AuthenticatorException | OperationCanceledException e) {
        Timber.e(e, "Error");
      }
    }
    return "";
  }

  public static void setAuthToken(Context context, String authToken) {
    AccountManager am = AccountManager.get(context);
    final Account account = AccountUtils.getAccount(context);
    if (account != null) {
      am.setAuthToken(account, PARAM_TYPE_FULL, authToken);
    }
  }

  public static String getCachedAuthToken(Context context) {
    AccountManager accountManager = AccountManager.get(context);
    final Account[] accounts = accountManager.getAccountsByType("com.sylemex.shadow");

    if (accounts.length > 0) {
      // peekAuthToken only reads the cache without contacting the authenticator, and gives null
      // when nothing is cached.
      return accountManager.peekAuthToken(accounts[0], PARAM_TYPE_FULL);
    }
    return "";
  }

  public static boolean logout(Context context) {
    Timber.d("Logging out");
    final AccountManager am = AccountManager.get(context);
    final Account account = getAccount(context);
    if (account != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        // Returns true only when the platform reports the account removed; any failure on the
        // older path is logged and gives false.
        return am.removeAccountExplicitly(account);
      } else {
        try {
          return am.removeAccount(account, null, null).getResult();
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
          Timber.e(e);
        }
      }
    }
    return false;
  }

  public static void invalidateAuthToken(Context context) {
    final AccountManager am = AccountManager.get(context);

    final String token = getCachedAuthToken(context);
    // Invalidating drops the cached token, so the next getAuthToken asks the authenticator for a
    // new one.
    if (!TextUtils.isEmpty(token)) {
      am.invalidateAuthToken("com.sylemex.shadow", token);
    }
  }
}
