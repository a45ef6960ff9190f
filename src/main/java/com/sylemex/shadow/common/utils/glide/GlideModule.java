package com.sylemex.shadow.common.utils.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.sylemex.shadow.BaseApplication;

import java.io.InputStream;

import okhttp3.OkHttpClient;

/**
 * The app's Glide module; Glide's compiler generates GlideRequestsUtil and the request classes
 * from it. Images are fetched with the app's OkHttp client, so they pass its interceptors.
 */
@com.bumptech.glide.annotation.GlideModule(glideName = "GlideRequestsUtil")
public final class GlideModule extends AppGlideModule {
    OkHttpClient okHttpClient;

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        BaseApplication.get(context).getComponent().inject(this);
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));
    }
}
