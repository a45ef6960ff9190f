/*
 * Builds the ShadowApi proxy: a Retrofit instance rooted at the default gap url resource, using
 * Gson for bodies, RxJava2 for Observable returns, and the shared client.
 */
package com.sylemex.shadow.common.module;

import android.content.Context;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import com.sylemex.shadow.R;
import com.sylemex.shadow.common.ShadowApi;
import com.google.gson.Gson;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitModule {

    ShadowApi createShadowApi(Context context, OkHttpClient client, Gson gson) {
        String defaultGapUrl = context.getString(R.string.pref_gap_url_default);
        // Retrofit resolves ShadowApi's relative paths against this base, and Retrofit rejects a
        // base URL whose path does not end in a slash.
        HttpUrl parsedUrl = HttpUrl.parse(defaultGapUrl);
        if (parsedUrl == null) {
            throw new RuntimeException("Could not parse: " + defaultGapUrl + " url was null");
        }

        return new Retrofit.Builder()
                .baseUrl(parsedUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(ShadowApi.class);
    }
}
