/*
 * Shared Robolectric helpers and end-to-end session tests for PlayerActivity. The helpers build
 * the app's own Retrofit client, sign in through it, start a VM and poll for its config, open
 * PlayerActivity with the intent its start methods send, and hand its SurfaceView a surface so the
 * session begins. Other helpers poll for the state text, a new dialog or a started screen through
 * Host.idleUntil. Each player built goes into the static players list through track; stopPlayers
 * stops and clears the list after each test, and freshBroadcasts resets the broadcast singleton
 * before each test. PlayerSessionEventsTest imports these helpers, so a change here affects both
 * classes.
 */
package com.sylemex.shadow.player;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.sylemex.shadow.R;
import com.sylemex.shadow.api.VmConfig;
import com.sylemex.shadow.common.ShadowApi;
import com.sylemex.shadow.common.module.GsonModule_ProvideGsonFactory;
import com.sylemex.shadow.common.module.HttpClientModule_ProvideOkHttpClientFactory;
import com.sylemex.shadow.common.module.RetrofitModule;
import com.sylemex.shadow.common.module.RetrofitModule_ProvideShadowApiFactory;
import com.sylemex.shadow.common.utils.AccountUtils;
import com.sylemex.shadow.common.utils.PreferenceStore;
import com.sylemex.shadow.register.ApprovalCodeActivity;
import com.sylemex.shadow.register.LoginActivity;
import com.sylemex.shadow.testing.Cloud;
import com.sylemex.shadow.testing.Host;
import com.sylemex.shadow.testing.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import retrofit2.HttpException;

import static com.sylemex.shadow.testing.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerSessionTest {

    /** The players a test built: each is stopped after it. */
    static final List<ActivityController<PlayerActivity>> players = new ArrayList<>();

    /** A fresh process has a fresh LocalBroadcastManager, bound to its own application. */
    static void freshBroadcasts() throws Exception {
        // Reflection on the private static mInstance field; setting it to null makes the next
        // getInstance build a new manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void stopPlayers() {
        for (ActivityController<PlayerActivity> player : players) {
            // A player that is already destroyed is skipped, so Stream.stop runs only on live
            // players.
            if (!player.get().isDestroyed()) Stream.stop(player);
        }
        // The list is static and shared by both test classes, so it is emptied each time.
        players.clear();
    }

    @Before
    public void setUp() throws Exception {
        freshBroadcasts();
    }

    @After
    public void tearDown() {
        stopPlayers();
    }

    /** The app's own API client, built as its component builds it. */
    static ShadowApi api() {
        Cloud.mark();
        Application app = RuntimeEnvironment.getApplication();
        // The generated factories are wired by hand with the application, OkHttp client and Gson
        // providers; each call builds a new client.
        return RetrofitModule_ProvideShadowApiFactory.create(new RetrofitModule(), () -> app,
                HttpClientModule_ProvideOkHttpClientFactory.create(() -> app), GsonModule_ProvideGsonFactory.create()).get();
    }

    /** Signs in through the API as LoginActivity does: the gap URL saved, the account added with its token. */
    static String signIn(String email, String password) {
        Application app = RuntimeEnvironment.getApplication();
        // The gap lookup runs before login, and its URI is saved under pref_key_gap_url.
        new PreferenceStore(app).putString("pref_key_gap_url", api().getGapInfo(email).blockingFirst().getUri());
        String token = api().login(email, password).blockingFirst().token;
        // The account stores both the password and the token returned by login.
        AccountUtils.addAccount(app, email, password, token, null);
        return token;
    }

    /** Signs in and has the API start the account's VM and answer its config. */
    static VmConfig runningVm(String email, String password) {
        signIn(email, password);
        api().startVm().blockingFirst();
        // While the VM starts, getVmIp fails with HTTP 470 and is asked again; any other HTTP code
        // fails the assertion, and the first config returned ends the loop. The loop has no limit.
        while (true) {
            try {
                return api().getVmIp().blockingFirst();
            } catch (HttpException starting) {
                assertEquals(470, starting.code());
            }
        }
    }

    /** The player as PlayerActivity.start opens it: signed in with no config, or on a VM config. */
    static ActivityController<PlayerActivity> player(VmConfig vmConfig) {
        // A plain caller activity, whose shadow records the intent that start sends.
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        if (vmConfig == null) {
            PlayerActivity.start(caller);
        } else {
            PlayerActivity.start(caller, vmConfig, false);
        }
        // setup runs the lifecycle up to visible, with the same intent that PlayerActivity.start
        // built.
        return track(Robolectric.buildActivity(PlayerActivity.class, shadowOf(caller).getNextStartedActivity()).setup());
    }

    static ActivityController<PlayerActivity> track(ActivityController<PlayerActivity> player) {
        players.add(player);
        return player;
    }

    /** The host hands the video view a surface (over a SurfaceTexture), which starts the session. */
    static ActivityController<PlayerActivity> surface(ActivityController<PlayerActivity> player) {
        // A Surface over a SurfaceTexture; each registered callback gets a holder that returns it.
        Surface surface = new Surface(new SurfaceTexture(0));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) Stream.videoView(player.get())).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Surface getSurface() {
                    return surface;
                }
            });
        }
        return player;
    }

    static String state(PlayerActivity player) {
        TextView state = player.findViewById(R.id.player_state);
        // "" means the view is hidden, not that its text is empty.
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    static void awaitState(PlayerActivity player, int text) {
        String wanted = player.getString(text);
        Host.idleUntil(() -> wanted.equals(state(player)), "the state " + wanted);
    }

    static AlertDialog awaitDialog(AlertDialog before) {
        // Compares by identity: null accepts any dialog, while the current latest waits for a
        // newer one.
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, "a dialog");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static Intent awaitScreen() {
        Host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, "the next screen");
        // peek does not consume the intent; get removes it, so the next awaitScreen waits for a
        // later start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void cloudSessionSignsInStartsTheVmAndStreams() {
        // The token is kept to match the hello line that the session sends.
        String token = signIn("session.cloud@example.com", "cloud-secret");
        int m = Cloud.mark();
        ActivityController<PlayerActivity> controller = surface(player(null));
        PlayerActivity player = controller.get();

        Cloud.await(m, "^http GET /shadow/auth_uuid .* -> 200");
        Cloud.await(m, "^http POST /shadow/vm/start .* -> 200");
        // A 470 from the IP request means the VM is still starting; the connecting state should be
        // showing meanwhile.
        Cloud.await(m, "^http GET /shadow/vm/ip .* -> 470");
        awaitState(player, R.string.player_state_start_vm_connecting);
        Cloud.await(m, "^vm 400 running");

        AlertDialog warning = awaitDialog(null);
        assertEquals(player.getString(R.string.player_popup_first_launch_warning_desc), shadowOf(warning).getMessage());
        click(warning.getButton(AlertDialog.BUTTON_POSITIVE));
        // Accepting the first-launch warning stores false, so it is not shown again.
        assertFalse(new PreferenceStore(player).getBoolean("key_pref_warn_first_launch", true));

        Cloud.await(m, "^vmm 400 hello " + token + " ");
        Cloud.await(m, "^vmm 400 -> status 4");
        Cloud.await(m, "^control 400 handshake ");
        Cloud.await(m, "^audio 400 # connected");
        Cloud.await(m, "^input 400 video ");
        Host.idleUntil(() -> state(player).isEmpty(), "the state text to hide");
    }

    @Test
    public void directSessionOpensTheControlChannelAtOnce() {
        int m = Cloud.mark();
        ActivityController<PlayerActivity> player = track(Stream.start(650));
        Cloud.await(m, "^control 650 handshake ");
        // The alternation checks that there was neither any HTTP request nor a vmm line for 650.
        assertFalse(Cloud.printed(m, "^http |^vmm 650"));
        Host.idleUntil(() -> state(player.get()).isEmpty(), "the state text to hide");
    }

    @Test
    public void loginErrorsRetryA401OnceThenSignOutOrShowTheApprovalADialogOrAToast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // A token the cloud did not issue: invalidated, the chain runs once more without it, then sign-out to login.
        // The host knows the app's authenticator (its manifest declares it) but does not bind it.
        signIn("session.errors@example.com", "errors-secret");
        AccountUtils.setAuthToken(app, "not-issued");
        // The account type gets an authenticator, so the token can be invalidated.
        shadowOf(AccountManager.get(app)).addAuthenticator("com.sylemex.shadow");
        int m = Cloud.mark();
        ActivityController<PlayerActivity> player = surface(player(null));
        Intent login = awaitScreen();
        assertTrue(player.get().isFinishing());
        assertTrue(Cloud.printed(m, "^http GET /shadow/auth_uuid .* token=not-issued -> 401"));
        // The retry is expected with no token, shown as "-".
        assertTrue(Cloud.printed(m, "^http GET /shadow/auth_uuid .* token=- -> 401"));
        assertNull(AccountUtils.getAccount(app));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra(LoginActivity.REASON, -1));
        Stream.stop(player);

        // A device that needs approval: the approval screen, for the result that retries
        signIn("session.approve@example.com", "approve-secret");
        ActivityController<PlayerActivity> approval = surface(player(null));
        Intent approve = awaitScreen();
        assertEquals(ApprovalCodeActivity.class.getName(), approve.getComponent().getClassName());
        // A RESULT_OK from approval is expected to open the approval screen again.
        shadowOf(approval.get()).receiveResult(approve, Activity.RESULT_OK, null);
        assertEquals(ApprovalCodeActivity.class.getName(), awaitScreen().getComponent().getClassName());
        Stream.stop(approval);

        // A VM that is stopping: the not-ready dialog
        signIn("session.errors@example.com", "errors-secret");
        // The player is built before the VM is started and stopped, and gets its surface only
        // after, so the session meets a stopping VM.
        ActivityController<PlayerActivity> stopping = player(null);
        api().startVm().blockingFirst();
        api().stopVm().blockingFirst();
        surface(stopping);
        AlertDialog notReady = awaitDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.player_popup_vm_not_ready_yet_desc), shadowOf(notReady).getMessage());
        Stream.stop(stopping);

        // No gateway: the network toast
        int closed;
        // ServerSocket(0) takes a free port and try-with-resources closes it, leaving a port
        // nobody listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        new PreferenceStore(app).putString("pref_key_gap_url", "https://live.gw.vendor.example:" + closed + "/");
        ActivityController<PlayerActivity> offline = surface(player(null));
        Host.idleUntil(() -> "Network Error".equals(ShadowToast.getTextOfLatestToast()), "the network toast");
        // After the network toast, the state text shows the authentication failure.
        awaitState(offline.get(), R.string.player_state_authentication_failed);
    }
}
