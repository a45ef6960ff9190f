/*
 * Fills an ApiConsumer's api field from the provider each time injectMembers runs, so the instance
 * gets whatever the provider returns at that moment; a null instance throws NullPointerException.
 */
package com.sylemex.shadow.common.ui.injection;

import com.sylemex.shadow.common.ShadowApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ApiConsumer_MembersInjector implements MembersInjector<ApiConsumer> {
  private final Provider<ShadowApi> provider;

  public ApiConsumer_MembersInjector(Provider<ShadowApi> provider) {
    assert provider != null;
    this.provider = provider;
  }

  public static MembersInjector<ApiConsumer> create(Provider<ShadowApi> provider) {
    return new ApiConsumer_MembersInjector(provider);
  }

  @Override
  public void injectMembers(ApiConsumer instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    } else {
      instance.api = provider.get();
    }
  }
}
