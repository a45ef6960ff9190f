/*
 * Factory that builds a complete OkHttpClient through HttpClientModule on each get(), using the
 * Context from its provider. AppComponent wraps it in DoubleCheck, so it runs once in the app;
 * calling it directly would create another client with new interceptors.
 */
package com.sylemex.shadow.common.module;

import android.content.Context;

import okhttp3.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class HttpClientModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<Context> contextProvider;

  public HttpClientModule_ProvideOkHttpClientFactory(Provider<Context> contextProvider) {
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public OkHttpClient get() {
    return Preconditions.checkNotNull(
        HttpClientModule.createHttpClient(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(Provider<Context> contextProvider) {
    return new HttpClientModule_ProvideOkHttpClientFactory(contextProvider);
  }
}
