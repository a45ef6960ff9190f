/*
 * Tests AuthenticatorService through the binder interface the system account service would use.
 * bind grants ACCOUNT_MANAGER, stores the gateway URL and wraps the service's onBind result as an
 * IAccountAuthenticator. answer runs one authenticator call on another thread with a response
 * stub, then idles until a Bundle arrives, turning errors and thrown exceptions into Bundle.EMPTY.
 * The tests check that a correct stored password yields a token with the account and user data,
 * and that a refused password or a new account yields an intent for LoginActivity instead.
 */
package com.sylemex.shadow.register.services;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import com.sylemex.shadow.common.utils.AccountUtils;
import com.sylemex.shadow.common.utils.PreferenceStore;
import com.sylemex.shadow.register.LoginActivity;
import com.sylemex.shadow.testing.Cloud;
import com.sylemex.shadow.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {
    private static final String EMAIL = "known.user@example.com";

    private IAccountAuthenticator authenticator;

    /**
     * Lets each test pass the authenticator call as a lambda that may throw, such as a
     * RemoteException from the binder interface.
     */
    private interface Call {
        void run(IAccountAuthenticatorResponse response) throws Exception;
    }

    @Before
    public void bind() {
        // As the system's account service: it holds ACCOUNT_MANAGER and binds the service
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // The gateway LoginActivity discovered at sign-in
        new PreferenceStore(RuntimeEnvironment.getApplication())
                .putString("pref_key_gap_url", "https://live.gw.vendor.example:2442/");
        // onBind is given the authenticator action intent, and its binder is wrapped so calls go
        // through the AIDL interface.
        authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticatorService.class)
                .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    // Calls the authenticator from a binder thread and waits for its answer
    private static Bundle answer(Call call) {
        // An AtomicReference because the result is set on another thread and read on the test
        // thread.
        AtomicReference<Bundle> result = new AtomicReference<>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result.set(value);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // Errors, and exceptions caught below, store Bundle.EMPTY so that the wait still
                // ends; the test then fails on its assertions instead of hanging.
                result.set(Bundle.EMPTY);
            }
        };
        // The call runs off the main thread so that the main thread stays free to idle until the
        // answer arrives.
        new Thread(() -> {
            try {
                call.run(response);
            } catch (Exception e) {
                result.set(Bundle.EMPTY);
            }
        }).start();
        Host.idleUntil(() -> result.get() != null, "the authenticator's answer");
        return result.get();
    }

    private static Account account(String password) {
        // These user-data entries are expected to come back as keys in the token result.
        Map<String, Object> userData = new HashMap<>();
        userData.put("key_user_data_server_id", "id-1");
        userData.put("key_user_data_display_name", "Known User");
        return AccountUtils.addAccount(RuntimeEnvironment.getApplication(), EMAIL, password, null, userData);
    }

    @Test
    public void storedPasswordGetsATokenFromTheCloud() {
        Account account = account("known-secret");
        int mark = Cloud.mark();
        Bundle result = answer(response -> authenticator.getAuthToken(response, account,
                AccountUtils.PARAM_TYPE_FULL, new Bundle()));
        // The anchors match a whole login line, and the token is captured as the run of non-space
        // characters after the email.
        Matcher login = Cloud.await(mark, "^login " + EMAIL + " (\\S+)$");
        assertEquals(login.group(1), result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(EMAIL, result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.sylemex.shadow", result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals("id-1", result.getString("key_user_data_server_id"));
        assertEquals("Known User", result.getString("key_user_data_display_name"));
        // On success the result carries a token and no sign-in intent.
        assertFalse(result.containsKey(AccountManager.KEY_INTENT));
    }

    @Test
    public void wrongPasswordAndNewAccountsLeadToSignIn() {
        Account account = account("wrong-secret");
        int mark = Cloud.mark();
        Bundle result = answer(response -> authenticator.getAuthToken(response, account,
                AccountUtils.PARAM_TYPE_FULL, new Bundle()));
        // The cloud refuses the stored password with 403, and the authenticator answers with a
        // LoginActivity intent instead of a token.
        Cloud.await(mark, "^http GET /shadow/auth_login\\?email=known.user%40example.com.* -> 403$");
        Intent signIn = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertFalse(result.containsKey(AccountManager.KEY_AUTHTOKEN));

        // addAccount has no password to try, so it answers with a LoginActivity intent; the
        // feature list is null.
        result = answer(response -> authenticator.addAccount(response, "com.sylemex.shadow",
                AccountUtils.PARAM_TYPE_FULL, null, new Bundle()));
        signIn = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
    }
}
