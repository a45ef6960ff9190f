/*
 * Runs the app's networking against the test Cloud server and checks what reaches it. The first
 * test goes through the component's ShadowApi. The discovery answer gives the gateway URL, which
 * is saved under pref_key_gap_url and used for login and later calls. It checks the logged request
 * lines, that the password is masked, and that the server sees the device id and, once an account
 * exists, its token. The second test builds the client and Retrofit API by hand to see the headers
 * each request puts on the wire.
 */
package com.sylemex.shadow.common.module;

import android.content.Context;

import com.sylemex.shadow.BaseApplication;
import com.sylemex.shadow.common.BaseActivity;
import com.sylemex.shadow.common.ShadowApi;
import com.sylemex.shadow.common.utils.AccountUtils;
import com.sylemex.shadow.common.utils.DeviceIdentifier;
import com.sylemex.shadow.common.utils.DeviceInfo;
import com.sylemex.shadow.common.utils.PreferenceStore;
import com.sylemex.shadow.testing.Cloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import timber.log.Timber;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private static final String EMAIL = "known.user@example.com";
    private static final String PASSWORD = "known-secret";

    /** A screen of the app's kind: it gets the component's own ShadowApi as every screen does. */
    static final class Screen extends BaseActivity {
        /**
         * Injection fills BaseActivity's shadowApi field, so the API under test is wired the way
         * screens get it.
         */
        ShadowApi api(Context context) {
            BaseApplication.get(context).getComponent().inject(this);
            return shadowApi;
        }
    }

    @Test
    public void gatewayRequestsGoToTheGapUrlWithTokenAndDeviceIdAndLogsMaskThePassword() {
        int mark = Cloud.mark();
        Context context = RuntimeEnvironment.getApplication();
        ShadowApi api = new Screen().api(context);
        String uuid = DeviceIdentifier.getDeviceId(context);
        List<String> logged = new CopyOnWriteArrayList<>();
        // Collects every Timber message so the test can look for the request lines the app's HTTP
        // logging writes.
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.add(message);
            }
        };
        Timber.plant(tree);
        try {
            // Discovery goes where it names; gateway requests to the gap URL it answers
            String gap = api.getGapInfo(EMAIL).blockingFirst().getUri();
            // The gateway host is swapped for localhost so that later gateway calls reach the
            // local test server.
            new PreferenceStore(context).putString("pref_key_gap_url", gap.replace("live.gw.vendor.example", "localhost"));
            String token = api.login(EMAIL, PASSWORD).blockingFirst().token;
            assertTrue(logged.contains("--> GET https://discovery.vendor.example:2442/gap?fmt=json&email=known.user%40example.com"));
            assertTrue(logged.contains("--> GET https://localhost:2442/shadow/auth_login?email=known.user%40example.com&pwd=***"));
            // The password must not appear anywhere in the collected logs, only in its masked
            // form.
            assertFalse(logged.toString().contains(PASSWORD));
            // The server sees token=- here because no account exists yet, so no token is sent.
            Cloud.await(mark, "http GET /shadow/auth_login\\?email=known.user%40example.com&pwd=\\*\\*\\* uuid=" + uuid + " token=- -> 200");

            // Signed in, requests carry the account's token
            AccountUtils.addAccount(context, EMAIL, PASSWORD, token, null);
            // The same api object now sends the account's token, so the token is read for each
            // request rather than fixed when the client is built.
            api.getAuthUuid().blockingFirst();
            Cloud.await(mark, "http GET /shadow/auth_uuid uuid=" + uuid + " token=" + token + " -> 200");
        } finally {
            // Uprooted in finally, so a failed assertion does not leave the tree collecting for
            // later tests.
            Timber.uproot(tree);
        }
    }

    @Test
    public void everyRequestCarriesTheAgentsAndTheCacheHeader() {
        Cloud.mark();
        Context context = RuntimeEnvironment.getApplication();
        // The app's own client, with OkHttp's logging of what goes on the wire behind its interceptors
        List<String> wire = new CopyOnWriteArrayList<>();
        // newBuilder keeps the app's interceptors, and a network interceptor added after them sees
        // the request as it leaves, with their headers on it.
        OkHttpClient client = HttpClientModule.createHttpClient(context).newBuilder()
                .addNetworkInterceptor(new HttpLoggingInterceptor(wire::add).setLevel(HttpLoggingInterceptor.Level.HEADERS))
                .build();
        new RetrofitModule().createShadowApi(context, client, GsonCreator.createGson()).getGapInfo(EMAIL).blockingFirst();
        // The failure message prints the whole wire log.
        assertTrue(wire.toString(), wire.containsAll(Arrays.asList("User-Agent: " + DeviceInfo.getDeviceName(),
                "X-Shadow-Agent: " + DeviceInfo.getUserAgent(), "Cache-Control: max-age=10800")));
    }
}
