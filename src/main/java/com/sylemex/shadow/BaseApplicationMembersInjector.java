/*
 * Dagger members injector for BaseApplication that fills its package-private preferences field,
 * which it can reach because it sits in the same package; create is a static factory around the
 * constructor.
 */
package com.sylemex.shadow;

import dagger.MembersInjector;

import javax.inject.Provider;

import com.sylemex.shadow.common.utils.PreferenceStore;

/**
 * Sets BaseApplication.preferences from the provider. A fresh provider value is taken on each
 * injection.
 */
public final class BaseApplicationMembersInjector implements MembersInjector<BaseApplication> {
  private final Provider<PreferenceStore> preferencesProvider;

  public BaseApplicationMembersInjector(Provider<PreferenceStore> preferencesProvider) {
    // Assertions run only with -ea enabled; otherwise a null provider surfaces as a
    // NullPointerException at injection time.
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
  }

  public static MembersInjector<BaseApplication> create(Provider<PreferenceStore> preferencesProvider) {
    return new BaseApplicationMembersInjector(preferencesProvider);
  }

  @Override
  public void injectMembers(BaseApplication instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.preferences = preferencesProvider.get();
  }
}
