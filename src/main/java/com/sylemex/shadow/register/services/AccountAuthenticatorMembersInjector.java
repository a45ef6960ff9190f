/*
 * Sets the apiService field of an AuthenticatorService.AccountAuthenticator to the value of
 * apiServiceProvider.get(), fetched again at each injection; create just wraps the constructor.
 */
package com.sylemex.shadow.register.services;

import com.sylemex.shadow.common.ShadowApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AccountAuthenticatorMembersInjector implements
        MembersInjector<AuthenticatorService.AccountAuthenticator> {
    private final Provider<ShadowApi> apiServiceProvider;

    public AccountAuthenticatorMembersInjector(Provider<ShadowApi> apiServiceProvider) {
        // The assert runs only when Java assertions are enabled; otherwise a null provider fails
        // later, at injection.
        assert apiServiceProvider != null;
        this.apiServiceProvider = apiServiceProvider;
    }

    @Override
    public void injectMembers(AuthenticatorService.AccountAuthenticator instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.apiService = apiServiceProvider.get();
    }

    public static MembersInjector<AuthenticatorService.AccountAuthenticator> create(
            Provider<ShadowApi> apiServiceProvider) {
        return new AccountAuthenticatorMembersInjector(apiServiceProvider);
    }
}
