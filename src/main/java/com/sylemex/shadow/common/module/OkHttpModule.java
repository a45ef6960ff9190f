package com.sylemex.shadow.common.module;

import android.content.Context;
import android.text.TextUtils;

import c.aa;
import c.ac;
import c.t;
import c.u;
import c.x;

import com.sylemex.shadow.BaseApplication;
import com.sylemex.shadow.R;
import com.sylemex.shadow.common.utils.AccountUtils;
import com.sylemex.shadow.common.utils.DeviceIdentifier;
import com.sylemex.shadow.common.utils.DeviceInfo;
import com.sylemex.shadow.common.utils.PreferenceStore;
import com.sylemex.shadow.common.utils.dog.Dog;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public abstract class OkHttpModule {

    static x.a_2 createClientBuilder(Context context) {
        return new x.a_2()
                .a(new c.b.a_2(s -> Dog.tag("OkHttp").log(s)))
                .a(new GapUrlInterceptor(context))
                .a(new HeaderInterceptor(context))
                // Timeout of three minutes
                .a(3 * 60L, TimeUnit.SECONDS)
                .a(HttpsURLConnection.getDefaultHostnameVerifier())
                .a(Arrays.asList(c.k.a, c.k.c_4));
    }

    public static final class GapUrlInterceptor implements u {
        private final String defaultGapUrl;
        PreferenceStore preferences;


        GapUrlInterceptor(Context context) {
            defaultGapUrl = context.getString(R.string.pref_gap_url_default);
            BaseApplication.get(context).getComponent().inject(this);
        }

        @Override
        public ac a(u.a_2 chain) throws IOException {
            aa request = chain.a();

            // Requests for the production gateway host are sent to the configured gap url instead
            boolean isProdGateway = "live.gw.vendor.example".equals(request.a().f());
            if (isProdGateway) {
                t gapUrl = t.e(getGapUrl());
                if (gapUrl == null) throw new RuntimeException("Gap url could not be parsed...");
                t url = request.a().o().d(gapUrl.f()).a(gapUrl.g())
                        .a(gapUrl.b()).c();

                request = request.e().a(url).a();
            }

            return chain.a(request);
        }

        public String getGapUrl() {
            return preferences.getString("pref_key_gap_url", defaultGapUrl);

        }
    }

    public static final class HeaderInterceptor implements u {

        Context context;

        HeaderInterceptor(Context context) {
            BaseApplication.get(context).getComponent().inject(this);
        }

        @Override
        public ac a(u.a_2 chain) throws IOException {
            aa original = chain.a();

            aa.a_2 requestBuilder = original.e()
                    .b("User-Agent", DeviceInfo.getDeviceName())
                    .b("X-Shadow-Agent", DeviceInfo.getUserAgent());

            if (original.a("Cache-Control") == null) {
                // Set the cache header
                requestBuilder.a(new c.d_2.a_2()
                        .a(180, TimeUnit.MINUTES)
                        .c());
            }

            // Add the auth token if present
            String authToken = AccountUtils.getAuthToken(context);
            if (!TextUtils.isEmpty(authToken)) {
                requestBuilder.b("Authorization", "Token " + authToken);
            }

            requestBuilder.b("X-Shadow-Uuid", DeviceIdentifier.getDeviceId(context));

            return chain.a(requestBuilder.a());
        }

    }
}
