package com.sylemex.shadow.common.module;

import android.content.Context;

import c.x;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class HttpClientModule_ProvideOkHttpClientFactory implements Factory<x> {
  private final Provider<Context> contextProvider;

  public HttpClientModule_ProvideOkHttpClientFactory(Provider<Context> contextProvider) {
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public x get() {
    return Preconditions.checkNotNull(
        HttpClientModule.createHttpClient(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<x> create(Provider<Context> contextProvider) {
    return new HttpClientModule_ProvideOkHttpClientFactory(contextProvider);
  }
}
