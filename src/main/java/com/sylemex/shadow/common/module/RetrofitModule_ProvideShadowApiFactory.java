/*
 * Factory that builds a ShadowApi from RetrofitModule using the Context, OkHttpClient and Gson
 * providers. It holds no cache, so every get() builds a fresh Retrofit instance and proxy. Under
 * AppComponent's wiring, the client and Gson inside are the shared memoized ones.
 */
package com.sylemex.shadow.common.module;

import android.content.Context;

import okhttp3.OkHttpClient;

import com.sylemex.shadow.common.ShadowApi;
import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RetrofitModule_ProvideShadowApiFactory implements Factory<ShadowApi> {
  private final RetrofitModule retrofitModule;

  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Gson> gsonProvider;

  public RetrofitModule_ProvideShadowApiFactory(
      RetrofitModule retrofitModule,
      Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<Gson> gsonProvider) {
    assert retrofitModule != null;
    this.retrofitModule = retrofitModule;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public ShadowApi get() {
    // Providers are read in argument order. Context comes first, then the client, whose first
    // creation builds the interceptors and runs their self-injection, and then Gson. An exception
    // from any of them, or from an unparseable base URL, propagates out of get().
    return Preconditions.checkNotNull(
        retrofitModule.createShadowApi(
            contextProvider.get(), okHttpClientProvider.get(), gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ShadowApi> create(
      RetrofitModule retrofitModule,
      Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<Gson> gsonProvider) {
    return new RetrofitModule_ProvideShadowApiFactory(
        retrofitModule, contextProvider, okHttpClientProvider, gsonProvider);
  }
}
