/*
 * Wraps an account manager token request as an Observable: each subscription blocks until the
 * authenticator answers, then emits one User built from the result bundle. A failed request or a
 * null bundle is passed on as an error instead. create binds the context's AccountManager to one
 * account.
 */
package com.sylemex.shadow.common.observables;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.sylemex.shadow.api.User;
import com.sylemex.shadow.common.utils.AccountUtils;

import java.io.IOException;

import javax.security.auth.login.LoginException;

public class AuthUserObservable implements ObservableOnSubscribe<User> {
  private final AccountManager accountManager;
  private final Account account;

  private AuthUserObservable(Context context, Account account) {
    accountManager = AccountManager.get(context);
    this.account = account;
  }

  public static Observable<User> create(Context context, Account account) {
    return Observable.create(new AuthUserObservable(context, account));
  }

  @Override
  public void subscribe(ObservableEmitter<User> e) throws Exception {
    // Use blocking method for auth token
    try {
      // getResult below blocks the subscribing thread, so the subscription must run off the main
      // thread; true asks the platform to notify the user if authentication fails.
      AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, AccountUtils.PARAM_TYPE_FULL, null, true, null, null);
      Bundle bundle = future.getResult();
      if (bundle != null) {
        // The user data is read from the token result bundle; a missing picture leaves the Uri
        // null rather than parsing null.
        String picture = bundle.getString("key_user_data_picture");
        User user = User.of(
            bundle.getString("key_user_data_server_id"),
            bundle.getString("key_user_data_display_name"),
            bundle.getString(AccountManager.KEY_ACCOUNT_NAME),
            picture != null ? Uri.parse(picture) : null,
            bundle.getString(AccountManager.KEY_AUTHTOKEN));
        e.onNext(user);
      } else {
        e.onError(new LoginException());
      }
    } catch (OperationCanceledException | IOException | AuthenticatorException ex) {
      e.onError(ex);
    }
  }
}
