/*
 * Drives the player screen under Robolectric through its navigation drawer, its live preferences
 * and its display handling. It checks what reaches the VM by awaiting lines the Cloud helper
 * prints after a mark. Sessions start in one of two ways: through PlayerActivity.start without
 * video, or through Stream.start with a video surface. Each controller is kept in a list matching
 * how it started, so the teardown can close it the right way. Tests move the main looper's clock
 * by hand and assert visibility at chosen moments. Sign-in goes through the app's own API and
 * stores the session before a player is built, because the drawer header reads the saved account.
 */
package com.sylemex.shadow.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sylemex.shadow.LandingActivity;
import com.sylemex.shadow.R;
import com.sylemex.shadow.api.Resolution;
import com.sylemex.shadow.api.User;
import com.sylemex.shadow.api.VmConfig;
import com.sylemex.shadow.common.ShadowApi;
import com.sylemex.shadow.common.lettertile.LetterTileDrawable;
import com.sylemex.shadow.common.module.GsonModule_ProvideGsonFactory;
import com.sylemex.shadow.common.module.HttpClientModule_ProvideOkHttpClientFactory;
import com.sylemex.shadow.common.module.RetrofitModule;
import com.sylemex.shadow.common.module.RetrofitModule_ProvideShadowApiFactory;
import com.sylemex.shadow.common.utils.AccountUtils;
import com.sylemex.shadow.common.utils.DeviceIdentifier;
import com.sylemex.shadow.common.utils.DisplayUtils;
import com.sylemex.shadow.common.utils.PreferenceStore;
import com.sylemex.shadow.player.views.controller.VirtualControllerView;
import com.sylemex.shadow.settings.SettingsActivity;
import com.sylemex.shadow.testing.Cloud;
import com.sylemex.shadow.testing.Host;
import com.sylemex.shadow.testing.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.sylemex.shadow.testing.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds its own players and records them in the lists below, so closePlayers still ends
 * them when an assertion fails partway through a test.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerDrawerTest {

    /**
     * Players built by player(). They are closed with the plain lifecycle calls.
     */
    private final List<ActivityController<PlayerActivity>> players = new ArrayList<>();
    /**
     * Controllers from Stream.start. When a player is recreated, the same controller hands back
     * the new activity, so teardown still reaches it.
     */
    private final List<ActivityController<PlayerActivity>> streams = new ArrayList<>();

    /** Every player goes, a streaming one with its surface first; Glide lets this test's application go. */
    @After
    public void closePlayers() {
        for (ActivityController<PlayerActivity> player : streams) Stream.stop(player);
        // Pause, stop and destroy undo setup in reverse order of the lifecycle.
        for (ActivityController<PlayerActivity> player : players) player.pause().stop().destroy();
        Glide.tearDown();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in through the app's API and saves the user as LoginActivity does. */
    private static User signIn(String email, String password) {
        Cloud.mark();
        // Builds the API from the same module factories the app uses, handing over the application
        // lazily through method references; get() yields the ShadowApi.
        ShadowApi api = RetrofitModule_ProvideShadowApiFactory.create(new RetrofitModule(), PlayerDrawerTest::app,
                HttpClientModule_ProvideOkHttpClientFactory.create(PlayerDrawerTest::app), GsonModule_ProvideGsonFactory.create()).get();
        // blockingFirst makes each call synchronous. The gap URI is stored before login is called.
        new PreferenceStore(app()).putString("pref_key_gap_url", api.getGapInfo(email).blockingFirst().getUri());
        User user = api.login(email, password).blockingFirst();
        // The default display name set here is what the header test later expects as the drawer
        // title.
        user.displayName = app().getString(R.string.navigation_default_display_name);
        user.email = email;
        // The saved session is what a player built afterwards reads, as the header test shows
        // through the email it displays.
        user.saveSession(app(), password);
        return user;
    }

    /** The player as PlayerActivity.start launches it, without a surface: direct on the VM at the offset, or signed in for null. */
    private PlayerActivity player(Integer offset) {
        // A throwaway plain Activity acts as the launcher, so the intent PlayerActivity.start
        // sends can be read back from its shadow.
        Activity launcher = Robolectric.buildActivity(Activity.class).create().get();
        if (offset == null) PlayerActivity.start(launcher);
        else PlayerActivity.start(launcher, VmConfig.create("Local", "127.0.0.1", offset), true);
        // setup drives the activity from creation to a resumed, visible state.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        players.add(player);
        return player.get();
    }

    /** A direct session with its video up. */
    private PlayerActivity streaming(int offset) {
        ActivityController<PlayerActivity> player = Stream.start(offset);
        streams.add(player);
        return player.get();
    }

    /** The host draws frames for a while, which moves the drawer. */
    private static void frames(Activity activity, int millis) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view so draw has a full-size target. The decor must already
        // be laid out, because createBitmap throws on a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // For example, 500 ms gives 25 draws, each followed by 20 ms of looper time, so animations
        // that advance on drawing and on time both progress.
        for (int time = 0; time < millis; time += 20) {
            decor.draw(canvas);
            idleFor(20);
        }
    }

    private static void select(PlayerActivity player, int item) {
        NavigationView navigation = player.findViewById(R.id.player_left_panel);
        // performIdentifierAction runs the item as a tap on it would (flag 0). Host.idle then lets
        // the work it posts run.
        navigation.getMenu().performIdentifierAction(item, 0);
        Host.idle();
    }

    private static void touch(Activity activity) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at (200, 300), 50 ms apart in event time, count as user input to the
        // activity.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 300, 0));
        Host.idle();
    }

    private static void idleFor(long millis) {
        // idleFor advances the clock by the span and runs the tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void logoOpensTheDrawerHidesWhenIdleAndReturnsOnInput() {
        // A direct session on offset 1000, so no sign-in is needed.
        PlayerActivity player = player(1000);
        DrawerLayout drawer = player.findViewById(R.id.player_drawer_layout);
        View navigation = player.findViewById(R.id.player_left_panel);
        View logo = player.findViewById(R.id.player_menu);

        // Each click toggles the drawer, and 500 ms of frames let it slide. isDrawerVisible being
        // false after the second click means the drawer is fully off screen, not merely closing.
        click(logo);
        frames(player, 500);
        assertTrue(drawer.isDrawerOpen(navigation));
        click(logo);
        frames(player, 500);
        assertFalse(drawer.isDrawerVisible(navigation));

        // After input the logo stays for at least 4.5 s and is gone by 5.5 s. Another touch brings
        // it back within 300 ms at full alpha.
        touch(player);
        idleFor(4500);
        assertEquals(View.VISIBLE, logo.getVisibility());
        idleFor(1000);
        assertEquals(View.GONE, logo.getVisibility());
        touch(player);
        idleFor(300);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(1f, logo.getAlpha(), 0f);
    }

    @Test
    public void drawerOpensHelpSettingsAndKeyboardAndSignsOut() {
        // An account and debug server entries are seeded so that signing out can be shown to clear
        // them.
        AccountUtils.addAccount(app(), "player.drawer@example.com", "drawer-secret", "token", null);
        PreferenceStore preferences = new PreferenceStore(app());
        preferences.putString("key_landing_debug_server_ip", "127.0.0.1");
        preferences.putInt("key_landing_debug_server_port", 1100);
        PlayerActivity player = player(null);

        // getNextStartedActivity consumes started intents one at a time, so each assertion sees
        // only the intent of the item just selected.
        select(player, R.id.navigation_account_help);
        Intent help = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse("https://support.example/questions/"), help.getData());
        select(player, R.id.navigation_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        select(player, R.id.navigation_toggle_virtual_keyboard);
        assertTrue(shadowOf((InputMethodManager) player.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        // Sign-out asks for confirmation first. The negative button leaves the player running, and
        // only the positive one clears state and leaves.
        select(player, R.id.navigation_account_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.logout_message), shadowOf(confirm).getMessage());
        click(confirm.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(player.isFinishing());
        select(player, R.id.navigation_account_logout);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Both reads return the defaults passed in, so the debug entries are no longer stored.
        assertNull(preferences.getString("key_landing_debug_server_ip", null));
        assertEquals(-1, preferences.getInt("key_landing_debug_server_port", -1));
        assertNull(AccountUtils.getAccount(app()));
        assertEquals(LandingActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    @Test
    public void drawerSendsSpecialKeysRebootsTheVmAndRestartsTheStream() {
        // Sign-in is needed because the reboot request carries this user's token.
        User user = signIn("player.drawer@example.com", "drawer-secret");
        PlayerActivity player = streaming(1100);

        // Row i holds the keys that item i of the special-keys dialog sends, in order.
        int[][] keys = {{17, 18, 46}, {18, 9}, {18, 13}, {91}, {91, 76}, {91, 68}};
        for (int item = 0; item < keys.length; item++) {
            int m = Cloud.mark();
            select(player, R.id.navigation_special_keys_vm);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            // Every key of a row goes down (1) before any comes up (0). Each await matches a line
            // printed after mark m.
            for (int key : keys[item]) Cloud.await(m, "input 1100 vk " + key + " 1 ");
            for (int key : keys[item]) Cloud.await(m, "input 1100 vk " + key + " 0 ");
        }

        int m = Cloud.mark();
        select(player, R.id.navigation_reboot_vm);
        // Rebooting is a GET carrying the device id and the session token, answered with 200.
        Cloud.await(m, "http GET /shadow/vm/stop uuid=" + DeviceIdentifier.getDeviceId(player) + " token=" + user.token + " -> 200");
        select(player, R.id.navigation_reboot_stream_vm);
        // Restarting the stream shows up as finish 0 on the control channel.
        Cloud.await(m, "control 1100 finish 0");
    }

    @Test
    public void liveSettingsReachTheStream() {
        // The touch screen feature is declared before the stream starts.
        shadowOf(app().getPackageManager()).setSystemFeature("android.hardware.touchscreen", true);
        PlayerActivity player = streaming(1000);
        PreferenceStore preferences = new PreferenceStore(player);
        ViewGroup content = player.findViewById(R.id.player_content_frame);

        // The preference takes effect while streaming: setting it adds the controller as the
        // content frame's last child, and clearing it removes that child.
        preferences.putBoolean("key_pref_on_screen_controller", true);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof VirtualControllerView);
        preferences.putBoolean("key_pref_on_screen_controller", false);
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof VirtualControllerView);

        // The stream answers with its video mode, each value under its own key
        Intent[] video = new Intent[1];
        // The one-element array lets the anonymous receiver hand the intent out. It stays null
        // until the stream answers.
        LocalBroadcastManager.getInstance(player).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                video[0] = intent;
            }
        }, new IntentFilter("com.sylemex.shadow.CtrlChanVideo"));
        int m = Cloud.mark();
        preferences.putInt("pref_key_ocapture_bitrate", 15);
        Cloud.await(m, "control 1000 bitrate 15");
        Host.idleUntil(() -> video[0] != null, "the video mode");
        assertEquals(15, video[0].getIntExtra("CtrlChanBitrate", 0));
        // The default passed here is 0, so reading -1 means the intent carries -1 itself.
        assertEquals(-1, video[0].getIntExtra("CtrlChanColorSpace", 0));
        preferences.putBoolean("pref_key_rendering_shadow_mode", true);
        Cloud.await(m, "control 1000 postprocessing 1");
        preferences.putString("pref_key_scaled_resolution", "720");
        // The line is matched only up to the width. The height follows the display's aspect, as
        // the landscape test shows.
        Cloud.await(m, "control 1000 resolution 1280 ");

        // The network changes: none on mobile, the chosen bitrate elsewhere
        ConnectivityManager connectivity = (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A fresh mark is needed so the bitrate 15 line printed earlier cannot satisfy the Wi-Fi
        // await below.
        m = Cloud.mark();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast makes the player read the new active network. A connected mobile network
        // brings the bitrate down to 0.
        player.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Cloud.await(m, "control 1000 bitrate 0");
        m = Cloud.mark();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        player.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Cloud.await(m, "control 1000 bitrate 15");

        // Pinch to zoom needs another video view: the player is made again, with a texture view;
        // the host takes the old window's surface
        preferences.putBoolean("pref_key_rendering_pinch_to_zoom", true);
        // Host.idle lets the recreation run before the activity is read back.
        Host.idle();
        // The first streams entry is the controller from streaming(1000), which now returns the
        // recreated activity, so teardown stops that one.
        PlayerActivity recreated = streams.get(0).get();
        assertTrue(recreated != player && player.isDestroyed());
        assertTrue(Stream.videoView(recreated) instanceof TextureView);
        // The old view is both the SurfaceView and its own SurfaceHolder.Callback, so its fake
        // holder is passed straight to it.
        SurfaceHolder holder = shadowOf((SurfaceView) Stream.videoView(player)).getFakeSurfaceHolder();
        ((SurfaceHolder.Callback) Stream.videoView(player)).surfaceDestroyed(holder);
    }

    @Test
    public void edidFromTheDisplayModesIsUploadedAndItsAnswerResendsTheResolution() {
        // The supported modes are set before the stream starts, so the uploaded EDID is built from
        // them.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(5, 1920, 1080, 60f), new Display.Mode(6, 2560, 1440, 60f));
        new PreferenceStore(app()).putBoolean("pref_key_rendering_upload_edid", true);
        new PreferenceStore(app()).putString("pref_key_scaled_resolution", "native");
        int m = Cloud.mark();
        streaming(1200);

        // group(1) captures the EDID as lowercase hex digits.
        String edid = Cloud.await(m, "control 1200 edid ([0-9a-f]*)").group(1);
        // 256 hex digits make 128 bytes, one base EDID block. The block opens with the fixed
        // 8-byte header checked next.
        assertEquals(256, edid.length());
        assertEquals("00ffffffffffff00", edid.substring(0, 16));
        // The screen size in cm (320 x 470 px at 160 dpi), then the first two modes as detailed timings
        assertEquals("0507", edid.substring(42, 46));
        // The first detailed timing starts at byte 54. Its horizontal active low byte is byte 56
        // (digits 112 to 114), and the high nibble is the first digit of byte 58. So 1920 = 0x780
        // gives 0x80 and 7.
        assertEquals(1920, Integer.parseInt(edid.substring(112, 114), 16) | Integer.parseInt(edid.substring(116, 117), 16) << 8);
        // The second descriptor is 18 bytes later, so the same fields sit at bytes 74 and 76
        // (digits 148 and 152). 2560 = 0xA00.
        assertEquals(2560, Integer.parseInt(edid.substring(148, 150), 16) | Integer.parseInt(edid.substring(152, 153), 16) << 8);
        Cloud.await(m, "control 1200 -> edid 1 0");
        // After the EDID is acknowledged, the resolution is sent again as the landscape form of
        // the 320 x 470 screen, at 60 Hz.
        Cloud.await(m, "control 1200 resolution 470 320 60.0");
    }

    @Test
    public void drawerHeaderShowsTheAccountWithItsPictureOrALetterTile() {
        Glide.tearDown(); // a singleton: it would keep an earlier test's application and client
        User user = signIn("pictured.user@example.com", "photo-secret");
        int m = Cloud.mark();
        PlayerActivity player = player(null);
        assertEquals(player.getString(R.string.navigation_default_display_name),
                ((TextView) player.findViewById(R.id.drawer_title)).getText().toString());
        assertEquals("pictured.user@example.com", ((TextView) player.findViewById(R.id.drawer_subtitle)).getText().toString());
        // The avatar is requested by server id together with the device id. The mark taken before
        // the player was built ties the request to this player.
        Cloud.await(m, "http GET /avatar/" + user.serverId + ".png uuid=" + DeviceIdentifier.getDeviceId(player) + " ");
        ImageView image = player.findViewById(R.id.drawer_image);
        // The picture loads asynchronously, so the test idles until a BitmapDrawable is set.
        Host.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable, "the picture");

        // A second sign-in overwrites the saved session. The new player then shows that account
        // with a LetterTileDrawable instead of a picture.
        signIn("player.drawer@example.com", "drawer-secret");
        player = player(null);
        assertEquals("player.drawer@example.com", ((TextView) player.findViewById(R.id.drawer_subtitle)).getText().toString());
        assertTrue(((ImageView) player.findViewById(R.id.drawer_image)).getDrawable() instanceof LetterTileDrawable);
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    public void scaledResolutionKeepsTheDisplayAspectInLandscape() {
        // xxhdpi is 3 px per dp, so the display is 1080 x 2340 px, or 2340 x 1080 in landscape.
        PlayerActivity player = streaming(1300);
        PreferenceStore preferences = new PreferenceStore(player);
        int m = Cloud.mark();
        preferences.putString("pref_key_scaled_resolution", "1080");
        // The chosen preset fixes the width, and the height keeps the display aspect: 1920 × 1080
        // / 2340 = 886.15, giving 886.
        Cloud.await(m, "control 1300 resolution 1920 886 60.0");
        preferences.putString("pref_key_scaled_resolution", "720");
        // 1280 × 1080 / 2340 = 590.77 gives 591, so the height is rounded rather than truncated.
        // The native setting sends the full landscape size.
        Cloud.await(m, "control 1300 resolution 1280 591 60.0");
        preferences.putString("pref_key_scaled_resolution", "native");
        Cloud.await(m, "control 1300 resolution 2340 1080 60.0");
    }

    @Test
    public void displayModeTakesTheHeaviestModeBiggerInBothSides() {
        // Beside the current 320 x 470 mode: not taller, bigger, wider only, bigger but lighter (width squared x rate)
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(5, 640, 400, 60f),
                new Display.Mode(6, 1280, 800, 60f), new Display.Mode(7, 2560, 400, 120f), new Display.Mode(8, 1920, 1200, 24f));
        PlayerActivity player = player(1000);
        // Only 1280 x 800 and 1920 x 1200 exceed 320 x 470 on both sides. Their weights are 1280²
        // × 60 = 98,304,000 and 1920² × 24 = 88,473,600, so the first wins.
        Resolution best = DisplayUtils.getBestDisplayMode(player);
        assertEquals(1280, best.width);
        assertEquals(800, best.height);
        assertEquals(60f, best.rate, 0f);
        // The window is asked for the chosen mode by its id.
        assertEquals(6, player.getWindow().getAttributes().preferredDisplayModeId);
    }
}
