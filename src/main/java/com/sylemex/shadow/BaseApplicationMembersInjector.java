package com.sylemex.shadow;

import dagger.MembersInjector;

import javax.inject.Provider;

import com.sylemex.shadow.common.utils.PreferenceStore;

/**
 * Sets BaseApplication.lifecycle from the provider. A fresh provider value is taken on each
 * injection.
 */
public final class BaseApplicationMembersInjector implements MembersInjector<BaseApplication> {
  private final Provider<PreferenceStore> settingsProvider;

  public BaseApplicationMembersInjector(Provider<PreferenceStore> settingsProvider) {
    // Checked only when assertions are enabled; otherwise a null provider fails later in
    // injectMembers.
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
  }

  public static MembersInjector<BaseApplication> create(Provider<PreferenceStore> settingsProvider) {
    return new BaseApplicationMembersInjector(settingsProvider);
  }

  @Override
  public void injectMembers(BaseApplication instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.lifecycle = settingsProvider.get();
  }
}
