/*
 * Builds the base OkHttp client and defines two application interceptors. GapUrlInterceptor
 * redirects requests aimed at a fixed production gateway host to the scheme, host and port of the
 * gap url stored in preferences. HeaderInterceptor stamps device, agent, cache, auth and device-id
 * headers on every request. Both receive their fields by injecting themselves through
 * BaseApplication's component in their constructors, so that component must exist before a client
 * is built.
 */
package com.sylemex.shadow.common.module;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.CacheControl;
import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import com.sylemex.shadow.BaseApplication;
import com.sylemex.shadow.R;
import com.sylemex.shadow.common.utils.AccountUtils;
import com.sylemex.shadow.common.utils.DeviceIdentifier;
import com.sylemex.shadow.common.utils.DeviceInfo;
import com.sylemex.shadow.common.utils.PreferenceStore;

import timber.log.Timber;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public abstract class OkHttpModule {

    static OkHttpClient.Builder createClientBuilder(Context context) {
        // Application interceptors run in the order they are added, so this logger sees each
        // request before the gap rewrite and the header stamping. It has no level set, and
        // HttpLoggingInterceptor defaults to Level.NONE, so it writes nothing as configured.
        return new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor(s -> Timber.tag("OkHttp").d(s)))
                .addInterceptor(new GapUrlInterceptor(context))
                .addInterceptor(new HeaderInterceptor(context))
                // Timeout of three minutes
                .readTimeout(3 * 60L, TimeUnit.SECONDS)
                .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
    }

    public static final class GapUrlInterceptor implements Interceptor {
        private final String defaultGapUrl;
        /**
         * Package-private so the member injector can assign it; it is null until the constructor's
         * inject call runs.
         */
        PreferenceStore preferences;


        GapUrlInterceptor(Context context) {
            defaultGapUrl = context.getString(R.string.pref_gap_url_default);
            BaseApplication.get(context).getComponent().inject(this);
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();

            // Requests for the production gateway host are sent to the configured gap url instead
            boolean isProdGateway = "live.gw.vendor.example".equals(request.url().host());
            if (isProdGateway) {
                // Only scheme, host and port come from the gap url; the original path, query and
                // headers are kept. For example, a gap url with scheme http and port 8080 turns an
                // https request for the gateway host into an http request on port 8080 of the gap
                // url's host.
                HttpUrl gapUrl = HttpUrl.parse(getGapUrl());
                // HttpUrl.parse returns null for a value without an http or https scheme, so the
                // exception leaves intercept and the request is not sent.
                if (gapUrl == null) throw new RuntimeException("Gap url could not be parsed...");
                HttpUrl url = request.url().newBuilder().host(gapUrl.host()).port(gapUrl.port())
                        .scheme(gapUrl.scheme()).build();

                request = request.newBuilder().url(url).build();
            }

            return chain.proceed(request);
        }

        public String getGapUrl() {
            // The preference is read on every matching request, so a changed gap url takes effect
            // on the next call without rebuilding the client.
            return preferences.getString("pref_key_gap_url", defaultGapUrl);

        }
    }

    public static final class HeaderInterceptor implements Interceptor {

        Context context;

        HeaderInterceptor(Context context) {
            BaseApplication.get(context).getComponent().inject(this);
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request original = chain.request();

            Request.Builder requestBuilder = original.newBuilder()
                    .header("User-Agent", DeviceInfo.getDeviceName())
                    .header("X-Shadow-Agent", DeviceInfo.getUserAgent());

            // A caller-supplied Cache-Control header is kept; otherwise max-age is set to 180
            // minutes, which is three hours.
            if (original.header("Cache-Control") == null) {
                // Set the cache header
                requestBuilder.cacheControl(new CacheControl.Builder()
                        .maxAge(180, TimeUnit.MINUTES)
                        .build());
            }

            // Add the auth token if present
            String authToken = AccountUtils.getAuthToken(context);
            if (!TextUtils.isEmpty(authToken)) {
                requestBuilder.header("Authorization", "Token " + authToken);
            }

            requestBuilder.header("X-Shadow-Uuid", DeviceIdentifier.getDeviceId(context));

            return chain.proceed(requestBuilder.build());
        }

    }
}
