/*
 * Dagger MembersInjector that sets GapUrlInterceptor's package-private preferences field. The
 * interceptor's constructor triggers it through the component, and getGapUrl reads the field on
 * each rewritten request.
 */
package com.sylemex.shadow.common.module;

import com.sylemex.shadow.common.utils.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GapUrlInterceptor_MembersInjector implements MembersInjector<OkHttpModule.GapUrlInterceptor> {
  private final Provider<PreferenceStore> preferencesProvider;

  public GapUrlInterceptor_MembersInjector(Provider<PreferenceStore> preferencesProvider) {
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
  }

  public static MembersInjector<OkHttpModule.GapUrlInterceptor> create(
      Provider<PreferenceStore> preferencesProvider) {
    return new GapUrlInterceptor_MembersInjector(preferencesProvider);
  }

  @Override
  public void injectMembers(OkHttpModule.GapUrlInterceptor instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // With AppComponent's wiring this provider is unscoped, so each interceptor gets its own new
    // PreferenceStore.
    instance.preferences = preferencesProvider.get();
  }
}
