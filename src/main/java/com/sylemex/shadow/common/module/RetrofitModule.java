package com.sylemex.shadow.common.module;

import android.content.Context;

import c.t;
import c.x;

import com.sylemex.shadow.R;
import com.sylemex.shadow.common.ShadowApi;
import com.google.gson.Gson;

public class RetrofitModule {

    ShadowApi createShadowApi(Context context, x client, Gson gson) {
        String default_gap_url = context.getString(R.string.pref_gap_url_default);
        t parsedUrl = t.e(default_gap_url);
        if (parsedUrl == null) {
            throw new RuntimeException("Could not parse: " + default_gap_url + " url was null");
        }

        return new e.n.a_2()
                .a(parsedUrl)
                .a(e.b.a.a_2.a(gson))
                .a(e.a.a.h.a())
                .a(client)
                .a()
                .a(ShadowApi.class);
    }
}
