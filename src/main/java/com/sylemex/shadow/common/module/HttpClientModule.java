package com.sylemex.shadow.common.module;

import android.content.Context;

import c.x;

import com.sylemex.shadow.common.utils.dog.Dog;

public class HttpClientModule {

    static x createHttpClient(Context context) {
        return OkHttpModule
                .createClientBuilder(context)
                // Passwords travel in the query string, so they are masked before being logged
                .a(new c.b.a_2(s -> Dog.tag("Shadow").log(s.replaceAll("pwd=[^&\\s]*", "pwd=***")))
                        .a(c.b.a_2.a_3.BASIC))
                .a();
    }
}
