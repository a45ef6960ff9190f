/*
 * Sets the apiService field of an AuthenticatorService.AccountAuthenticator to the value of
 * apiServiceProvider.b(), fetched again at each injection; create just wraps the constructor.
 */
package com.sylemex.shadow.register.services;

import com.sylemex.shadow.common.ShadowApi;

public final class AccountAuthenticatorMembersInjector implements
        a.a_2<AuthenticatorService.AccountAuthenticator> {
    private final javax.a.a_2<ShadowApi> apiServiceProvider;

    public AccountAuthenticatorMembersInjector(javax.a.a_2<ShadowApi> apiServiceProvider) {
        // The assert runs only when Java assertions are enabled; otherwise a null provider fails
        // later, at injection.
        assert apiServiceProvider != null;
        this.apiServiceProvider = apiServiceProvider;
    }

    @Override
    public void a(AuthenticatorService.AccountAuthenticator instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.apiService = apiServiceProvider.b();
    }

    public static a.a_2<AuthenticatorService.AccountAuthenticator> create(
            javax.a.a_2<ShadowApi> apiServiceProvider) {
        return new AccountAuthenticatorMembersInjector(apiServiceProvider);
    }
}
