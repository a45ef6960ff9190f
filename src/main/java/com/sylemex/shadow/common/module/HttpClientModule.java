package com.sylemex.shadow.common.module;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import timber.log.Timber;

public class HttpClientModule {

    static OkHttpClient createHttpClient(Context context) {
        return OkHttpModule
                .createClientBuilder(context)
                // Passwords travel in the query string, so they are masked before being logged
                .addInterceptor(new HttpLoggingInterceptor(s -> Timber.tag("Shadow").d(s.replaceAll("pwd=[^&\\s]*", "pwd=***")))
                        .setLevel(HttpLoggingInterceptor.Level.BASIC))
                .build();
    }
}
