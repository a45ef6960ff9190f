/*
 * Dagger MembersInjector that sets BaseService.gson from a single provider and rejects a null
 * target with NullPointerException.
 */
package com.sylemex.shadow.common;

import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseService_MembersInjector implements MembersInjector<BaseService> {
  private final Provider<Gson> gsonProvider;

  public BaseService_MembersInjector(Provider<Gson> gsonProvider) {
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
  }

  public static MembersInjector<BaseService> create(Provider<Gson> gsonProvider) {
    return new BaseService_MembersInjector(gsonProvider);
  }

  @Override
  public void injectMembers(BaseService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call asks the provider again; with AppComponent's DoubleCheck-wrapped Gson provider,
    // every service receives the same instance.
    instance.gson = gsonProvider.get();
  }
}
