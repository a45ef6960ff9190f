/*
 * Dagger MembersInjector that sets HeaderInterceptor's package-private context field from the
 * component's Context provider. HeaderInterceptor's constructor triggers it, and the field is read
 * on every request to get the auth token and device id.
 */
package com.sylemex.shadow.common.module;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HeaderInterceptor_MembersInjector implements MembersInjector<OkHttpModule.HeaderInterceptor> {
  private final Provider<Context> contextProvider;

  public HeaderInterceptor_MembersInjector(Provider<Context> contextProvider) {
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<OkHttpModule.HeaderInterceptor> create(
      Provider<Context> contextProvider) {
    return new HeaderInterceptor_MembersInjector(contextProvider);
  }

  @Override
  public void injectMembers(OkHttpModule.HeaderInterceptor instance) {
    // A null target fails here with NullPointerException before any provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.context = contextProvider.get();
  }
}
