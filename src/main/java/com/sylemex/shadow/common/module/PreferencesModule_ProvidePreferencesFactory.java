/*
 * Factory that builds a PreferenceStore through PreferencesModule on each get(), with the Context
 * taken from its provider. It holds no cache, so under AppComponent every injection that needs
 * preferences receives a distinct store.
 */
package com.sylemex.shadow.common.module;

import android.content.Context;

import com.sylemex.shadow.common.utils.PreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PreferencesModule_ProvidePreferencesFactory implements Factory<PreferenceStore> {
  private final PreferencesModule preferencesModule;

  private final Provider<Context> contextProvider;

  public PreferencesModule_ProvidePreferencesFactory(
      PreferencesModule preferencesModule, Provider<Context> contextProvider) {
    assert preferencesModule != null;
    this.preferencesModule = preferencesModule;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public PreferenceStore get() {
    // The Context provider is queried on each call; under AppComponent it returns AppModule's
    // single Context.
    return Preconditions.checkNotNull(
        preferencesModule.providePreferences(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PreferenceStore> create(
      PreferencesModule preferencesModule, Provider<Context> contextProvider) {
    return new PreferencesModule_ProvidePreferencesFactory(preferencesModule, contextProvider);
  }
}
