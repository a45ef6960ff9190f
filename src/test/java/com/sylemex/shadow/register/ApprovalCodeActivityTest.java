/*
 * Drives the device-approval flow from end to end under Robolectric. Each sign-in test first signs
 * in through LoginActivity on Wi-Fi as an account whose device needs approval, keeps the intent
 * the login screen starts for a result, and reads the six-digit code from the cloud's output.
 * launch then builds ApprovalCodeActivity from that kept intent, so signInNeedingApproval must run
 * before launch. The tests cover typing the code, a code passed as an intent extra, repeated wrong
 * codes, and the signed-out cancel and back paths, checking the result code and what the cloud
 * received.
 */
package com.sylemex.shadow.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TextInputLayout;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static com.sylemex.shadow.testing.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApprovalCodeActivityTest {

    private static final String EMAIL = "new.user@example.com";

    /**
     * signInNeedingApproval sets these two fields and later steps read them: launch builds from
     * approvalIntent, and the first test hands the approval's result back to login.
     */
    private LoginActivity login;
    private Intent approvalIntent;

    /** Signs in on Wi-Fi as an account whose new device needs approval; returns the code the cloud printed. */
    private String signInNeedingApproval() {
        // The mark is taken before any traffic, so the final await matches only the code printed
        // for this sign-in.
        int mark = Cloud.mark();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network lets the login screen sign in straight away; LoginActivityTest
        // shows that mobile data and other network types bring up a dialog first.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edit_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_edit_password)).setText("new-secret");
        click(login.findViewById(R.id.login_button_login));
        ShadowActivity screen = shadowOf(login);
        // Sign-in runs in the background, so the test idles until an activity has been started for
        // a result, which happens once the cloud reports that the device needs approval.
        Host.idleUntil(() -> screen.peekNextStartedActivityForResult() != null, "the approval screen");
        approvalIntent = screen.getNextStartedActivityForResult().intent;
        // startActivityForResult is also recorded as a plain started activity, so this entry is
        // taken off that queue too; otherwise a later peek at login's started activities would
        // return the approval screen instead of the player.
        screen.getNextStartedActivity();
        // The pattern requires the email and this device's id before the six digits, and group(1)
        // returns just the digits.
        return Cloud.await(mark, "approval " + EMAIL + " " + DeviceIdentifier.getDeviceId(login) + " (\\d{6})").group(1);
    }

    /**
     * Builds a new screen from approvalIntent on each call; notSignedInCancelOrBackSignsOut sets
     * that field to a bare intent instead.
     */
    private ApprovalCodeActivity launch() {
        return Robolectric.buildActivity(ApprovalCodeActivity.class, approvalIntent).setup().get();
    }

    /** Types a code (six characters submit by themselves) and waits for the answer's error, or the screen to close. */
    private static CharSequence enter(ApprovalCodeActivity activity, String code) {
        TextInputLayout layout = activity.findViewById(R.id.approval_code_input_layout);
        ((EditText) activity.findViewById(R.id.approval_code_code_edit_text)).setText(code);
        // Either condition ends the wait: a wrong code sets an error and keeps the screen open,
        // while the tests expect success, too many tries and a refused token to finish it with no
        // error, so the method returns null.
        Host.idleUntil(() -> layout.getError() != null || activity.isFinishing(), "the answer");
        return layout.getError();
    }

    @Test
    public void theCodeApprovesTheDeviceAndTheLoginRetries() {
        String code = signInNeedingApproval();
        ApprovalCodeActivity activity = launch();
        EditText field = activity.findViewById(R.id.approval_code_code_edit_text);
        TextInputLayout layout = activity.findViewById(R.id.approval_code_input_layout);

        // An empty code is an error and sends nothing
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The send action on an empty field shows the empty-code error straight away.
        assertEquals(activity.getString(R.string.approval_code_empty_code), layout.getError());

        // Five characters wait; the sixth submits
        int mark = Cloud.mark();
        field.setText(code.substring(0, 5));
        // Idling between the two edits lets any reaction to five characters run first; if five
        // characters had submitted, the first matching request would carry five digits and the
        // assertion below would fail.
        Host.idle();
        field.append(code.substring(5));
        assertEquals(code, Cloud.await(mark, "http GET /shadow/client/approval\\?code=(\\d*) ").group(1));
        Cloud.await(mark, "approved " + EMAIL + " " + DeviceIdentifier.getDeviceId(activity));
        Host.idleUntil(activity::isFinishing, "the approval screen to close");
        // The approval screen reports success to login through RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The login screen retries and goes on to the player
        mark = Cloud.mark();
        // Delivers RESULT_OK to login through the same intent it started, as onActivityResult
        // would; login then retries the device check, which now returns 200.
        shadowOf(login).receiveResult(approvalIntent, Activity.RESULT_OK, null);
        Cloud.await(mark, "http GET /shadow/auth_uuid .* -> 200");
        Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, "the player");
        assertEquals(PlayerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCodeHandedInByTheIntentIsSubmittedOnceTheScreenShows() {
        String code = signInNeedingApproval();
        int mark = Cloud.mark();
        // The extra is set before launch, so the code is present at creation and is submitted
        // without typing.
        approvalIntent.putExtra("extra_initial_text", code);
        ApprovalCodeActivity activity = launch();
        Cloud.await(mark, "approved " + EMAIL + " " + DeviceIdentifier.getDeviceId(activity));
        Host.idleUntil(activity::isFinishing, "the approval screen to close");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void wrongCodesKeepTheScreenUntilTooManyTriesCloseIt() {
        String code = signInNeedingApproval();
        ApprovalCodeActivity activity = launch();
        // The wrong code is the real code plus one, wrapped to six digits and zero-padded: 000123
        // becomes 000124 and 999999 becomes 000000.
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        // Three wrong entries each show the wrong-code error and leave the screen open.
        for (int attempt = 0; attempt < 3; attempt++) {
            assertEquals(activity.getString(R.string.approval_code_gap_wrong_code_error), enter(activity, wrong));
            assertFalse(activity.isFinishing());
        }
        // The fourth entry is the right code, yet the screen closes with no error, a
        // too-many-retries toast and RESULT_CANCELED.
        assertNull(enter(activity, code));
        assertEquals(activity.getString(R.string.approval_code_too_many_retries), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void notSignedInCancelOrBackSignsOut() {
        int mark = Cloud.mark();
        // No sign-in here: a bare intent aimed at the approval screen, with the account added
        // directly below.
        approvalIntent = new Intent(RuntimeEnvironment.getApplication(), ApprovalCodeActivity.class);
        Context context = RuntimeEnvironment.getApplication();

        // Signed in (as login leaves it) with a token the cloud never issued: not signed in, cancelled
        new PreferenceStore(context).putString("pref_key_gap_url", "https://live.gw.vendor.example:2442/");
        AccountUtils.addAccount(context, "known.user@example.com", "known-secret", "unissued-token", null);
        ApprovalCodeActivity activity = launch();
        assertNull(enter(activity, "123456"));
        // The cloud's 401 for the unissued token is what makes the screen report that the user is
        // not signed in.
        Cloud.await(mark, "http GET /shadow/client/approval\\?code=123456 .* token=unissued-token -> 401");
        assertEquals(activity.getString(R.string.approval_code_not_logged_in_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Cancel, then back, sign out
        activity = launch();
        click(activity.findViewById(R.id.approval_code_cancel));
        // Cancel removes both the account and its server-id user data before finishing.
        assertNull(AccountUtils.getAccount(context));
        assertNull(AccountUtils.getUserData(context, "key_user_data_server_id"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // Cancel has already removed the account, so it is added again to show that back also
        // signs out.
        AccountUtils.addAccount(context, "known.user@example.com", "known-secret", "unissued-token", null);
        activity = launch();
        activity.onBackPressed();
        assertNull(AccountUtils.getAccount(context));
        assertTrue(activity.isFinishing());
    }
}
