/*
 * Fills GlideModule's okHttpClient field from the provider it was built with; GlideModule asks the
 * component to inject itself in registerComponents and then hands that field to Glide's OkHttp
 * loader.
 */
package com.sylemex.shadow.common.utils.glide;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class GlideModule_MembersInjector implements MembersInjector<GlideModule> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public GlideModule_MembersInjector(Provider<OkHttpClient> okHttpClientProvider) {
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  public static MembersInjector<GlideModule> create(Provider<OkHttpClient> okHttpClientProvider) {
    return new GlideModule_MembersInjector(okHttpClientProvider);
  }

  @Override
  public void injectMembers(GlideModule instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is read at each injection, not when the injector is made.
    instance.okHttpClient = okHttpClientProvider.get();
  }
}
