/*
 * Drives LandingActivity under Robolectric and checks where each control sends the user, reading
 * each started intent from the shadow activity. A launch shows an alert dialog at once. Its
 * positive button opens the store; its negative button or a cancel goes on to the player when an
 * account or a saved debug server exists. The tests also cover the login and settings buttons, the
 * debug-connect dialog that saves an ip and port, and the logo taps that swap the app name. Saved
 * preferences and added accounts carry into later launches within the same test.
 */
package com.sylemex.shadow;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sylemex.shadow.api.VmConfig;
import com.sylemex.shadow.common.utils.AccountUtils;
import com.sylemex.shadow.common.utils.PreferenceStore;
import com.sylemex.shadow.player.PlayerActivity;
import com.sylemex.shadow.register.LoginActivity;
import com.sylemex.shadow.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.sylemex.shadow.testing.Host.click;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    /**
     * setup runs create, start and resume, so the landing dialog is already showing when this
     * returns.
     */
    private LandingActivity launch() {
        return Robolectric.buildActivity(LandingActivity.class).setup().get();
    }

    /**
     * Returns the last dialog shown; tests call it right after a launch or after a click that
     * opens one.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Each call takes the next recorded start intent off the queue, so a second call returns a
     * later one or null.
     */
    private static Intent next(LandingActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void redirectOpensTheStoreAppElseTheStorePage() {
        LandingActivity activity = launch();
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // With activity checks off, Robolectric records the store-app link without looking for a
        // handler.
        assertEquals(Uri.parse("market://details?id=com.sylemex.shadowcloudgaming"), next(activity).getData());

        // No store app: the market intent finds nothing and the https page opens
        activity = launch();
        // Turns on handler checks, so an intent nothing resolves fails to start, as on a device
        // without the store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.sylemex.shadowcloudgaming"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the https page has a handler, so it is the intent that ends up recorded.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(web.getData(), next(activity).getData());
    }

    @Test
    public void cancellingContinuesToThePlayerTheDebugServerOrStays() {
        // Nothing saved: stays on the landing screen
        LandingActivity activity = launch();
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        // With no account and no debug server, the negative button starts nothing and the screen
        // stays open.
        assertNull(next(activity));
        assertFalse(activity.isFinishing());

        // A saved debug server: the player in bypass mode on it (back cancels the same way)
        new PreferenceStore(activity).putString("key_landing_debug_server_ip", "127.0.0.1");
        new PreferenceStore(activity).putInt("key_landing_debug_server_port", 100);
        activity = launch();
        // Cancelling takes the dialog's cancel path rather than a button, and the looper must idle
        // before the resulting start is recorded.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Intent player = next(activity);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("key_extra_bypass_vmm", false));
        VmConfig vmConfig = player.getParcelableExtra("key_extra_vm_config");
        assertEquals("127.0.0.1", vmConfig.ip);
        // Port 100 moves the video port from its base 7010 to 7110, the same offset
        // GsonBuilderFactoryTest shows for VmConfig.
        assertEquals(7110, vmConfig.videoPort);

        // An account: the player, and the landing screen goes
        AccountUtils.addAccount(activity, "known.user@example.com", "known-secret", "token", null);
        // The debug server is still saved, yet the account wins: the player starts without the
        // bypass extra and the landing screen finishes.
        activity = launch();
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        player = next(activity);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertFalse(player.hasExtra("key_extra_bypass_vmm"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsOpenLoginAndSettings() {
        LandingActivity activity = launch();
        click(activity.findViewById(R.id.landing_button_login));
        assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        click(activity.findViewById(R.id.landing_debug_menu));
        assertEquals(SettingsActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void debugConnectSavesTheServerAndStartsTheBypassPlayer() {
        LandingActivity activity = launch();
        // The launch dialog is dismissed first, so dialog() below returns the connect dialog that
        // the register button opens.
        dialog().dismiss();
        click(activity.findViewById(R.id.landing_button_register));
        AlertDialog connect = dialog();
        ((EditText) connect.findViewById(R.id.landing_debug_dialog_ip)).setText("127.0.0.1");
        EditText port = connect.findViewById(R.id.landing_debug_dialog_port);

        // A non-numeric port is refused before anything is saved
        port.setText("");
        try {
            // Parsing the empty port throws a NumberFormatException out of the click, before the
            // ip is saved.
            click(connect.getButton(AlertDialog.BUTTON_POSITIVE));
            fail("an empty port is not a number");
        } catch (NumberFormatException expected) {
            // nothing saved, no player
        }
        PreferenceStore preferences = new PreferenceStore(activity);
        // The ip key is still unset, which shows the port is parsed before anything is written.
        assertNull(preferences.getString("key_landing_debug_server_ip", null));
        assertNull(next(activity));

        port.setText("200");
        // The same dialog is clicked again once the port is numeric.
        click(connect.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("127.0.0.1", preferences.getString("key_landing_debug_server_ip", null));
        assertEquals(200, preferences.getInt("key_landing_debug_server_port", -1));
        Intent player = next(activity);
        assertTrue(player.getBooleanExtra("key_extra_bypass_vmm", false));
        VmConfig vmConfig = player.getParcelableExtra("key_extra_vm_config");
        assertEquals("127.0.0.1", vmConfig.ip);
        // Port 200 gives 7210, the base 7010 plus the saved port.
        assertEquals(7210, vmConfig.videoPort);
    }

    @Test
    public void everyFifthTapFlipsTheLogoAndSwapsTheNames() {
        LandingActivity activity = launch();
        dialog().dismiss();
        TextView appName = activity.findViewById(R.id.landing_app_name);
        // Six taps 100 ms apart, then two idle seconds so any running animation ends before the
        // name is read.
        for (int tap = 0; tap < 6; tap++) {
            click(activity.findViewById(R.id.landing_shadow_logo));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.old_app_name), appName.getText().toString());

        // Five more taps swap the name back to app_name.
        for (int tap = 0; tap < 5; tap++) {
            click(activity.findViewById(R.id.landing_shadow_logo));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.app_name), appName.getText().toString());
    }
}
