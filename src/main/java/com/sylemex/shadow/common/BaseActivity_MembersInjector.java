/*
 * Dagger MembersInjector that fills BaseActivity's three protected fields from providers handed in
 * by the component. create is the factory AppComponent uses. injectMembers pulls one value from
 * each provider per call, so whether an activity gets a fresh or a shared object depends on how
 * each provider is scoped.
 */
package com.sylemex.shadow.common;

import com.sylemex.shadow.common.utils.PreferenceStore;
import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<PreferenceStore> preferencesProvider;

  private final Provider<ShadowApi> shadowApiProvider;

  private final Provider<Gson> gsonProvider;

  public BaseActivity_MembersInjector(
      Provider<PreferenceStore> preferencesProvider,
      Provider<ShadowApi> shadowApiProvider,
      Provider<Gson> gsonProvider) {
    // These assert checks run only when Java assertions are enabled; otherwise a null provider
    // surfaces later as a NullPointerException inside injectMembers.
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
    assert shadowApiProvider != null;
    this.shadowApiProvider = shadowApiProvider;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
  }

  public static MembersInjector<BaseActivity> create(
      Provider<PreferenceStore> preferencesProvider,
      Provider<ShadowApi> shadowApiProvider,
      Provider<Gson> gsonProvider) {
    return new BaseActivity_MembersInjector(preferencesProvider, shadowApiProvider, gsonProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.preferences = preferencesProvider.get();
    instance.shadowApi = shadowApiProvider.get();
    instance.gson = gsonProvider.get();
  }
}
