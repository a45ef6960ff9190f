/*
 * Runs the sign-in screen: the email and password fields are checked as the user types, and an
 * attempt starts from the button, the keyboard done action, or Enter or D-pad centre on the
 * password field. All of these go through onLoginClicked. onLoginClicked inspects the active
 * connection and either calls login at once or first asks the user. login chains the gap lookup,
 * the login call, saving the session and the auth UUID request, then opens PlayerActivity or turns
 * the failure into a dialog. An approval-code step returns through onActivityResult with
 * REQUEST_CODE and reruns the click handler on the same field values.
 */
package com.sylemex.shadow.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import butterknife.BindView;
import butterknife.OnClick;

import com.sylemex.shadow.R;
import com.sylemex.shadow.api.Endpoint;
import com.sylemex.shadow.api.User;
import com.sylemex.shadow.api.model.AuthUuid;
import com.sylemex.shadow.api.exception.ServiceError;
import com.sylemex.shadow.common.BaseActivity;
import com.sylemex.shadow.common.utils.AccountUtils;
import com.sylemex.shadow.common.utils.SimpleTextWatcher;
import com.sylemex.shadow.player.PlayerActivity;
import com.sylemex.shadow.register.validation.EmailValidator;
import com.sylemex.shadow.register.validation.PasswordValidator;
import com.google.gson.JsonSyntaxException;

import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

import java.io.IOException;

public class LoginActivity extends BaseActivity {

    /**
     * With an exception, its message gets the code appended, so a message "Bad credentials" with
     * code 403 reads "Bad credentials (403)"; with null, the code is formatted into
     * login_error_gap_error_desc instead.
     */
    private void showLoginError(int httpCode, Exception exception) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.login_error_gap_error)
                .setMessage(exception != null
                        ? exception.getMessage() + " (" + httpCode + ")"
                        : getString(R.string.login_error_gap_error_desc, httpCode))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Passed to ApprovalCodeActivity and matched again in onActivityResult to recognise that
     * step's result.
     */
    public static final int REQUEST_CODE = 6542;

    /**
     * Read only in onCreate on first creation; an absent extra defaults to -1 and shows nothing.
     */
    public static final String REASON = "com.sylemex.shadow.login.extra.REASON";

    /**
     * Any value other than these two, including the -1 default, returns from onCreate without a
     * Snackbar.
     */
    public static final int REASON_VMM_REQUIRED = 0;
    public static final int REASON_GAP_REQUIRED = 1;

    @BindView(R.id.login_edit_email)
    EditText mEmail;

    @BindView(R.id.login_edit_password)
    EditText mPassword;

    @BindView(R.id.login_button_login)
    Button mLoginButton;

    @BindView(R.id.login_edit_email_layout)
    TextInputLayout mEmailLayout;

    @BindView(R.id.login_edit_layout_password)
    TextInputLayout mPasswordLayout;

    @BindView(R.id.login_root_view)
    View mRootView;

    @BindView(R.id.login_action_bar)
    Toolbar mActionBar;

    /**
     * Set in onCreate; onLoginClicked dereferences it, so clicks must not be handled before
     * onCreate runs.
     */
    private ConnectivityManager connectivityManager;

    private ProgressDialog progressDialog;

    private boolean loading;

    /**
     * Holds the subscription created by each login call.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();

    public static void start(Context context) {
        Intent starter = new Intent(context, LoginActivity.class);
        context.startActivity(starter);
    }

    /**
     * The reason only takes effect when the activity starts without saved state.
     */
    public static void startWithReason(Context context, int reason) {
        Intent starter = new Intent(context, LoginActivity.class);
        starter.putExtra(REASON, reason);
        context.startActivity(starter);
    }

    /**
     * Each call replaces progressDialog, so hideProgress can only reach the most recent dialog;
     * login therefore calls hideProgress on every outcome before showing anything else.
     */
    private void showProgress() {
        progressDialog = ProgressDialog.show(
                this,
                getString(R.string.login_title_login),
                getString(R.string.login_dialog_please_wait),
                true);
        progressDialog.show();
        loading = true;
    }

    /**
     * Tolerates a null progressDialog, so onPause can call it before any login has started; it
     * always clears loading.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        loading = false;
    }

    /**
     * Only drives the button's enabled state; both non-empty checks and both validators must pass,
     * e.g. a password "  x  " trims to length 1 and keeps the button disabled.
     */
    private boolean isFormValid() {
        boolean isEmailValid = EmailValidator.isValid(mEmail.getEditableText().toString());
        boolean isPasswordValid = PasswordValidator.isValid(mPassword.getEditableText().toString());
        return mEmail.length() > 0 && isEmailValid && mPassword.length() > 0 && isPasswordValid;
    }

    /**
     * The gap endpoint for the email goes to a lambda that stores its URI under pref_key_gap_url,
     * then to one that calls shadowApi.login with the same credentials; the returned user goes to
     * a lambda that saves it, then to one that requests getAuthUuid. The last pair of lambdas
     * handles success or any failure.
     */
    private void login(final String email, final String password) {
        showProgress();

        subscriptions.add(shadowApi.getGapInfo(email)
                .doOnNext(endpoint -> preferences.putString("pref_key_gap_url", endpoint.getUri()))
                .flatMap((Function<Endpoint, ObservableSource<User>>) endpoint -> shadowApi.login(email, password))
                .doOnNext(user -> {
                    // The user's display name is replaced with the default string and the email
                    // with the typed value before saveSession runs, so those are the values stored
                    // with the password.
                    user.displayName = getString(R.string.navigation_default_display_name);
                    user.email = email;
                    user.saveSession(this, password);
                    // The token is stored before the next step calls getAuthUuid.
                    AccountUtils.setAuthToken(this, user.token);
                })
                .flatMap((Function<User, ObservableSource<AuthUuid>>) user -> {
                    return shadowApi.getAuthUuid();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(authUuid -> {
                    // The progress dialog is closed, the player opened, and this activity finished
                    // so Back does not return to the login form.
                    hideProgress();
                    PlayerActivity.start(this);
                    finish();
                }, error -> {
                    // The 412, 469 and parsed-ServiceError branches return early, so only an
                    // unparsed HttpException, an IOException or any other error reaches AccountUtils.logout at
                    // the end.
                    hideProgress();
                    if (error instanceof HttpException) {
                        HttpException exception = (HttpException) error;
                        // The same code is what showLoginError receives as httpCode below.
                        int errorCode = exception.code();
                        if (errorCode == 412) {
                            // The account has to be confirmed with an approval code first
                            ApprovalCodeActivity.start(this, REQUEST_CODE);
                            return;
                        } else if (errorCode == 469) {
                            // The virtual machine is not ready yet
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.player_popup_vm_not_ready_yet_title)
                                    .setMessage(R.string.player_popup_vm_not_ready_yet_desc)
                                    .setPositiveButton(R.string.player_popup_vm_not_ready_yet_positive, null)
                                    .show();
                            return;
                        } else {
                            // The error body is parsed as ServiceError JSON and its message shown
                            // with the code; malformed JSON is swallowed and falls through to the
                            // code-only message, and an empty body makes Gson return null, which
                            // showLoginError also treats as code-only.
                            Response response = exception.response();
                            if (response != null && response.errorBody() != null) {
                                try {
                                    ServiceError serviceError = gson.fromJson(response.errorBody().string(), ServiceError.class);
                                    showLoginError(exception.code(), serviceError);
                                    return;
                                } catch (JsonSyntaxException ignored) {
                                }
                            }

                            showLoginError(exception.code(), null);
                        }
                    } else if (error instanceof IOException) {
                        // Any IOException gets the generic network dialog without a code.
                        showNetworkError();
                    } else {
                        // Other errors are logged and shown by class simple name only, e.g.
                        // "NullPointerException".
                        Timber.e(error);
                        showUnknownError(error);
                    }

                    AccountUtils.logout(this);
                }));
    }

    @OnClick(R.id.login_button_login)
    void onLoginClicked() {

        // Both validators always run, so both fields can show an error together; when both fail,
        // the password field ends up focused because its requestFocus runs last.
        String email = mEmail.getEditableText().toString();
        String password = mPassword.getEditableText().toString();

        boolean isValid = true;

        if (!EmailValidator.isValid(email)) {
            mEmailLayout.setError(getString(R.string.login_error_email));
            mEmail.requestFocus();
            isValid = false;
        } else {
            // Clearing the error removes the message left by an earlier failed attempt.
            mEmailLayout.setError(null);
        }

        if (!PasswordValidator.isValid(password)) {
            mPasswordLayout.setError(getString(R.string.login_error_password));
            mPassword.requestFocus();
            isValid = false;
        } else {
            mPasswordLayout.setError(null);
        }

        if (isValid) {
            // No active or connecting network gives a dialog with only OK, so login never starts;
            // an unmetered Wi-Fi, Ethernet or WiMAX network logs in directly; any other unmetered
            // type, or a metered network, shows a warning whose positive button starts login.
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            final android.support.v7.app.AlertDialog.Builder dialog;
            if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.login_error_not_connected_to_internet)
                        .setMessage(R.string.login_error_not_connected_to_internet_desc)
                        .setPositiveButton(android.R.string.ok, null);
            } else {
                // This loop only logs and has no effect on which branch is taken.
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        Timber.i("This device has Ethernet port;");
                    }
                }

                if (!connectivityManager.isActiveNetworkMetered()) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                            || activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET
                            || activeNetwork.getType() == ConnectivityManager.TYPE_WIMAX) {
                        // Returning skips dialog.show() below, because no dialog was built on this
                        // path.
                        login(email, password);
                        return;
                    } else {
                        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.login_error_not_on_wifi)
                                .setMessage(getString(R.string.login_error_not_on_wifi_desc, getString(R.string.app_name)))
                                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> login(email, password));
                    }
                } else {
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.login_error_metered_connection)
                            .setMessage(getString(R.string.login_error_metered_connection_desc, getString(R.string.app_name)))
                            .setPositiveButton(android.R.string.yes, (dialogInterface, which) -> login(email, password))
                            .setNegativeButton(android.R.string.no, null);
                }
            }

            dialog.show();
        }
    }

    private void showUnknownError(Throwable error) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.login_error_unknown_error)
                .setMessage(getString(R.string.login_error_unknown_error_desc, error.getClass().getSimpleName()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showNetworkError() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.login_error_network_error)
                .setMessage(R.string.login_error_network_error_desc)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Attached to both fields in onCreate, so every edit to either one re-evaluates isFormValid.
     */
    private final TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            mLoginButton.setEnabled(isFormValid());
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_CODE is handled here; any other result code from the approval step leaves
        // the form unchanged.
        switch (requestCode) {
            case REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    onLoginClicked();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.ShadowTheme_Login);
        setContentView(R.layout.activity_login);

        setSupportActionBar(mActionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        mEmail.addTextChangedListener(textWatcher);
        mPassword.addTextChangedListener(textWatcher);
        // The done action on the password field submits like the button; returning true consumes
        // the action.
        mPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onLoginClicked();
                return true;
            }
            return false;
        });

        mPassword.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down is handled, so one press of Enter or D-pad centre submits once and not
            // again on key-up.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        onLoginClicked();
                        return true;
                }
            }
            return false;
        });

        if (loading) {
            showProgress();
        }

        // savedInstanceState is null only on first creation, so the reason Snackbar is not shown
        // again after, e.g., a rotation.
        if (savedInstanceState == null) {
            int message;
            switch (getIntent().getIntExtra(REASON, -1)) {
                case REASON_VMM_REQUIRED:
                    message = R.string.login_error_login_required_vmm;
                    break;
                case REASON_GAP_REQUIRED:
                    message = R.string.login_error_login_required_gap;
                    break;
                default:
                    return;
            }
            Snackbar.make(mRootView, message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Closing the dialog here also clears loading; the login chain held in subscriptions keeps
        // running, so its callbacks may still fire afterwards, until onDestroy drops it.
        hideProgress();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        subscriptions.clear();
        super.onDestroy();
    }
}
