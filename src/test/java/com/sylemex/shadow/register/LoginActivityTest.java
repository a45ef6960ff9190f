/*
 * Exercises LoginActivity under Robolectric against the test cloud. It covers the field validation
 * that enables the login button, the network check that decides between signing in and showing a
 * dialog first, the sign-in that saves the account, token and gateway URL, the error dialogs, and
 * the start of the approval screen. Helpers set the active network, fill the two fields, submit
 * and read the resulting alert dialog as "title: message", and wait for the player to start.
 * Cloud.mark is taken before an action so that later awaits match only what that action caused.
 */
package com.sylemex.shadow.register;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sylemex.shadow.R;
import com.sylemex.shadow.common.utils.AccountUtils;
import com.sylemex.shadow.common.utils.DeviceIdentifier;
import com.sylemex.shadow.common.utils.PreferenceStore;
import com.sylemex.shadow.player.PlayerActivity;
import com.sylemex.shadow.testing.Cloud;
import com.sylemex.shadow.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import static com.sylemex.shadow.testing.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String EMAIL = "known.user@example.com";
    private static final String PASSWORD = "known-secret";

    /**
     * A null intent opens the screen with no extras; aReasonShowsItsSnackbar passes an intent
     * carrying REASON instead.
     */
    private static LoginActivity launch(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** The device's active network: connected, of the given type, or none for -1. */
    private static void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, which the screen treats as offline; any other
        // type is reported as a connected network of that type.
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void type(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_edit_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_edit_password)).setText(password);
    }

    /** Submits the form and returns "title: message" of the dialog it leads to. */
    private static String submit(LoginActivity activity, String email, String password) {
        // The dialog showing before the submit is kept so that the wait ignores it; without this,
        // a dialog left over from an earlier submit would end the wait at once. Only an
        // AlertDialog ends the wait, not other Dialog types.
        Dialog before = ShadowDialog.getLatestDialog();
        type(activity, email, password);
        click(activity.findViewById(R.id.login_button_login));
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof AlertDialog, "a dialog");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // alertTitle and message are the AlertDialog's title and body views. For example, the
        // offline case gives the not-connected title, a colon and a space, then its description.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    private static Intent awaitPlayer(LoginActivity activity) {
        ShadowActivity screen = shadowOf(activity);
        Host.idleUntil(() -> screen.peekNextStartedActivity() != null, "the player");
        // Taking the intent off the queue lets later checks see only activities started after it.
        return screen.getNextStartedActivity();
    }

    @Test
    public void signInSavesTheAccountWithItsTokenAndOpensThePlayer() {
        int mark = Cloud.mark();
        LoginActivity activity = launch(null);
        Button button = activity.findViewById(R.id.login_button_login);
        // The button is enabled only when both fields are valid: a one-character password, or an
        // email with no top-level domain, each keep it disabled (see the validator tests).
        type(activity, EMAIL, "x");
        assertFalse(button.isEnabled());
        type(activity, "known.user@example", PASSWORD);
        assertFalse(button.isEnabled());
        type(activity, EMAIL, PASSWORD);
        assertTrue(button.isEnabled());

        // The network is set only now; the validation above does not depend on it.
        network(ConnectivityManager.TYPE_WIFI);
        click(button);
        // Sign-in first looks up the gateway by email, with the at sign URL-encoded as %40, then
        // logs in, then checks the device id with the issued token.
        Cloud.await(mark, "http GET /gap\\?fmt=json&email=known.user%40example.com .* -> 200");
        // The captured token is the one the cloud issued; it is checked again in the auth_uuid
        // request and in the stored auth token.
        String token = Cloud.await(mark, "login " + EMAIL + " (\\w+)").group(1);
        Cloud.await(mark, "http GET /shadow/auth_uuid uuid=" + DeviceIdentifier.getDeviceId(activity)
                + " token=" + token + " -> 200");
        assertEquals(PlayerActivity.class.getName(), awaitPlayer(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());

        Account account = AccountUtils.getAccount(activity);
        AccountManager accounts = AccountManager.get(activity);
        assertEquals(EMAIL, account.name);
        assertEquals(PASSWORD, accounts.getPassword(account));
        // The token is stored under PARAM_TYPE_FULL, the same type the authenticator tests
        // request.
        assertEquals(token, accounts.peekAuthToken(account, AccountUtils.PARAM_TYPE_FULL));
        // The gateway URL found by the email lookup is saved to preferences.
        assertEquals("https://live.gw.vendor.example:2442/",
                new PreferenceStore(activity).getString("pref_key_gap_url", null));
    }

    @Test
    public void aScreenLeftWhileSigningInDropsTheSignIn() throws InterruptedException {
        // The controller is kept so the screen's lifecycle can be driven mid-sign-in.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        type(screen.get(), EMAIL, PASSWORD);
        network(ConnectivityManager.TYPE_WIFI);
        int mark = Cloud.mark();
        screen.get().findViewById(R.id.login_button_login).performClick();
        // Waiting for the device check's 200 means the sign-in has sent its last request before
        // the screen is torn down.
        Cloud.await(mark, "http GET /shadow/auth_uuid .* -> 200");
        screen.pause().stop().destroy();
        // The sleep gives the background work time to finish and post its result, and Host.idle
        // runs what was posted; a destroyed screen must not have started the player.
        Thread.sleep(500);
        Host.idle();
        assertNull(shadowOf(screen.get()).peekNextStartedActivity());
    }

    @Test
    public void submitShowsFieldErrorsThenChecksTheNetwork() {
        Cloud.mark();
        LoginActivity activity = launch(null);
        TextInputLayout email = activity.findViewById(R.id.login_edit_email_layout);
        TextInputLayout password = activity.findViewById(R.id.login_edit_layout_password);
        // Enter on the password field submits even while the button is disabled
        type(activity, "known.user@example", " x ");
        activity.findViewById(R.id.login_edit_password)
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(activity.getString(R.string.login_error_email), email.getError());
        assertEquals(activity.getString(R.string.login_error_password), password.getError());

        // No network: only a dialog, and the errors are gone
        network(-1);
        // Offline, valid input leads only to the not-connected dialog and clears the earlier field
        // errors.
        assertEquals(activity.getString(R.string.login_error_not_connected_to_internet) + ": "
                + activity.getString(R.string.login_error_not_connected_to_internet_desc), submit(activity, EMAIL, PASSWORD));
        assertNull(email.getError());
        assertNull(password.getError());

        // Mobile data is metered: asked first, yes signs in
        network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(submit(activity, EMAIL, PASSWORD).startsWith(activity.getString(R.string.login_error_metered_connection) + ": "));
        // The positive button accepts the metered network, and sign-in goes on to the player.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        awaitPlayer(activity);

        // Unmetered but neither Wi-Fi nor Ethernet: warned, OK signs in
        activity = launch(null);
        network(ConnectivityManager.TYPE_BLUETOOTH);
        assertTrue(submit(activity, EMAIL, PASSWORD).startsWith(activity.getString(R.string.login_error_not_on_wifi) + ": "));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        awaitPlayer(activity);
    }

    @Test
    public void loginErrorsShowTheirDialogAndRemoveTheAccount() {
        int mark = Cloud.mark();
        // The host's hostname check, as the app's HTTP client takes it at its creation
        HostnameVerifier host = HttpsURLConnection.getDefaultHostnameVerifier();
        // A one-element array lets the lambda read a mode the test changes later: "refuse" fails
        // the hostname check, "fail" throws, and "pass" uses the real check. The default is
        // restored in finally, so other code is unaffected while this activity's client keeps the
        // wrapper.
        String[] fault = {"refuse"};
        HttpsURLConnection.setDefaultHostnameVerifier((name, session) -> {
            if (fault[0].equals("refuse")) return false;
            if (fault[0].equals("fail")) throw new IllegalStateException();
            return host.verify(name, session);
        });
        LoginActivity activity;
        try {
            activity = launch(null);
        } finally {
            HttpsURLConnection.setDefaultHostnameVerifier(host);
        }
        // Ethernet is neither metered nor an unusual network type, so submits below sign in
        // without a network dialog.
        network(ConnectivityManager.TYPE_ETHERNET);

        // The server can't be reached securely: network error
        AccountUtils.addAccount(activity, EMAIL, PASSWORD, "token", null);
        assertEquals(activity.getString(R.string.login_error_network_error) + ": "
                + activity.getString(R.string.login_error_network_error_desc), submit(activity, EMAIL, PASSWORD));
        assertNull(AccountUtils.getAccount(activity));

        // Anything else: unknown error, named by its class
        fault[0] = "fail";
        AccountUtils.addAccount(activity, EMAIL, PASSWORD, "token", null);
        assertEquals(activity.getString(R.string.login_error_unknown_error) + ": "
                + activity.getString(R.string.login_error_unknown_error_desc, "IllegalStateException"),
                submit(activity, EMAIL, PASSWORD));
        assertNull(AccountUtils.getAccount(activity));

        // The cloud refuses the password: its ServiceError message with the code
        fault[0] = "pass";
        assertEquals(activity.getString(R.string.login_error_gap_error) + ": Wrong email or password (403)",
                submit(activity, EMAIL, "wrong-secret"));

        // A new device of an account that needs approval: the approval screen, signed in
        type(activity, "new.user@example.com", "new-secret");
        click(activity.findViewById(R.id.login_button_login));
        // A 412 from the device check is the case that opens the approval screen.
        Cloud.await(mark, "http GET /shadow/auth_uuid .* -> 412");
        ShadowActivity screen = shadowOf(activity);
        Host.idleUntil(() -> screen.peekNextStartedActivityForResult() != null, "the approval screen");
        ShadowActivity.IntentForResult approval = screen.getNextStartedActivityForResult();
        assertEquals(ApprovalCodeActivity.class.getName(), approval.intent.getComponent().getClassName());
        // The screen is started for a result with REQUEST_CODE, which is how
        // ApprovalCodeActivityTest hands RESULT_OK back.
        assertEquals(LoginActivity.REQUEST_CODE, approval.requestCode);
        // The new account stays signed in so the approval screen can use its token.
        assertEquals("new.user@example.com", AccountUtils.getAccount(activity).name);
    }

    @Test
    public void aReasonShowsItsSnackbar() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        // The same intent is reused; putExtra replaces the earlier REASON value.
        LoginActivity activity = launch(intent.putExtra(LoginActivity.REASON, LoginActivity.REASON_VMM_REQUIRED));
        // Idling lets the snackbar for the reason be shown before its text is read.
        Host.idle();
        assertEquals(activity.getString(R.string.login_error_login_required_vmm),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());

        activity = launch(intent.putExtra(LoginActivity.REASON, LoginActivity.REASON_GAP_REQUIRED));
        Host.idle();
        assertEquals(activity.getString(R.string.login_error_login_required_gap),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());

        activity = launch(null);
        Host.idle();
        // Without a reason no snackbar is shown, so its text view is absent.
        assertNull(activity.findViewById(R.id.snackbar_text));
    }
}
