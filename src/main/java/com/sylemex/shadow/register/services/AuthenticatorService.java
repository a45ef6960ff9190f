/*
 * Lets the system AccountManager reach the app's account logic. onCreate builds one
 * AccountAuthenticator and onBind returns its binder, so onCreate must run before any bind. The
 * authenticator answers add-account with an intent to LoginActivity. It answers token requests
 * with the cached token, or with one got by logging in again through ShadowApi with the stored
 * password. Editing properties throws, confirming and updating credentials return null, and
 * feature queries answer false.
 */
package com.sylemex.shadow.register.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.sylemex.shadow.BaseApplication;
import com.sylemex.shadow.api.User;
import com.sylemex.shadow.common.BaseService;
import com.sylemex.shadow.common.ShadowApi;
import com.sylemex.shadow.register.LoginActivity;

import java.io.IOException;

/**
 * The system's AccountManager binds this service for accounts of type com.sylemex.shadow
 * (res/xml/authenticator.xml) and talks to the authenticator through the returned binder.
 */
public class AuthenticatorService extends BaseService {
    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every later onBind hands out this one authenticator's binder.
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    /**
     * Hands out the account's token, logging in again with the stored password when none is
     * cached; anything it cannot sign in by itself is sent to LoginActivity.
     */
    public static class AccountAuthenticator extends AbstractAccountAuthenticator {
        /**
         * Filled by the component's inject in the constructor; getAuthToken uses it for the
         * re-login call.
         */
        ShadowApi apiService;
        private final Context context;

        public AccountAuthenticator(Context context) {
            super(context);
            this.context = context;
            // Injection comes last, so apiService stays null until the constructor finishes.
            BaseApplication.get(context).getComponent().inject(this);
        }

        /**
         * A KEY_INTENT bundle makes AccountManager show LoginActivity to the caller instead of
         * returning a token.
         */
        private Bundle signIn() {
            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, new Intent(context, LoginActivity.class));
            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            return signIn();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
                throws NetworkErrorException {
            return null;
        }

        /**
         * Runs on a binder thread, so the login call blocks there. A login the cloud refuses
         * leads to sign-in; a network failure is reported as one.
         */
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) throws NetworkErrorException {
            AccountManager accountManager = AccountManager.get(context);
            // The cached token for this account and type; null or empty means a network login is
            // needed.
            String authToken = accountManager.peekAuthToken(account, authTokenType);

            if (TextUtils.isEmpty(authToken)) {
                String password = accountManager.getPassword(account);
                // With no stored password no login is tried, and the method falls through to the
                // sign-in intent.
                if (password != null) {
                    try {
                        // A refused login has no body.
                        User user = apiService.loginCall(account.name, password).execute().body();
                        // A null body leaves authToken empty, so the check below returns the
                        // sign-in intent instead of a result.
                        if (user != null) {
                            authToken = user.token;
                        }
                    } catch (IOException e) {
                        throw new NetworkErrorException(e);
                    }
                }
            }

            // Reached without a token when the cache, the stored password or the login gave
            // nothing usable.
            if (TextUtils.isEmpty(authToken)) {
                return signIn();
            }

            // Besides the token, the result copies three user-data entries stored on the account;
            // each is null when the account lacks it.
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            result.putString("key_user_data_server_id", accountManager.getUserData(account, "key_user_data_server_id"));
            result.putString("key_user_data_display_name", accountManager.getUserData(account, "key_user_data_display_name"));
            result.putString("key_user_data_picture", accountManager.getUserData(account, "key_user_data_picture"));
            return result;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
                throws NetworkErrorException {
            // The answer is false whatever features are asked, so a feature-filtered account
            // lookup never matches this account.
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
