/*
 * Dagger MembersInjector that sets BaseThread.gson from a single provider and rejects a null
 * target with NullPointerException.
 */
package com.sylemex.shadow.common;

import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseThread_MembersInjector implements MembersInjector<BaseThread> {
  private final Provider<Gson> gsonProvider;

  public BaseThread_MembersInjector(Provider<Gson> gsonProvider) {
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
  }

  public static MembersInjector<BaseThread> create(Provider<Gson> gsonProvider) {
    return new BaseThread_MembersInjector(gsonProvider);
  }

  @Override
  public void injectMembers(BaseThread instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked on every call; under AppComponent's wiring it returns the one memoized
    // Gson.
    instance.gson = gsonProvider.get();
  }
}
