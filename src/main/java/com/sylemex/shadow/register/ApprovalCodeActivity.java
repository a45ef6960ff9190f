/*
 * Screen where the signed-in user types an approval code for the server to check. The text field's
 * Send action, Enter or D-pad centre, the OK button and a sixth typed character all lead to
 * onValidate. onValidate crossfades to a spinner, authenticates the account read in onResume, and
 * posts the code. It then closes with RESULT_OK, or maps the failure to an inline error, a toast,
 * a dialog or RESULT_CANCELED. Requests are held in a CompositeDisposable created in onStart and
 * disposed in onStop.
 */
package com.sylemex.shadow.register;

import android.accounts.Account;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import butterknife.BindView;
import butterknife.OnClick;

import com.sylemex.shadow.R;
import com.sylemex.shadow.api.User;
import com.sylemex.shadow.api.model.AuthUuid;
import com.sylemex.shadow.api.exception.ServiceError;
import com.sylemex.shadow.common.BaseActivity;
import com.sylemex.shadow.common.observables.AuthUserObservable;
import com.sylemex.shadow.common.utils.AccountUtils;
import com.sylemex.shadow.common.utils.DeviceInfo;
import com.sylemex.shadow.common.utils.InterpolatorUtils;
import com.sylemex.shadow.common.utils.SimpleTextWatcher;
import com.google.gson.JsonSyntaxException;

import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

public class ApprovalCodeActivity extends BaseActivity {

    @BindView(R.id.approval_code_dialog_loading)
    ProgressBar mLoading;
    @BindView(R.id.approval_code_dialog_container)
    ViewGroup mContainer;
    @BindView(R.id.approval_code_code_edit_text)
    EditText mEditText;
    @BindView(R.id.approval_code_device_name_edit_text)
    EditText mDeviceEditText;
    @BindView(R.id.approval_code_input_layout)
    TextInputLayout mTextInputLayout;
    @BindView(R.id.approval_code_ok)
    Button mValidateButton;

    /**
     * Both crossfade sets are kept as fields so each can cancel the other when the form and the
     * spinner swap places.
     */
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;
    /**
     * Refreshed on every onResume and used by onValidate to authenticate before the code is
     * posted.
     */
    private Account account;

    /**
     * The caller gets RESULT_OK after a successful approval. It gets RESULT_CANCELED after cancel,
     * back, a missing account, or a 401 or 404 reply.
     */
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ApprovalCodeActivity.class), requestCode);
    }

    /**
     * finishAfterTransition lets any exit transition run before the activity closes.
     */
    private void finishWithResult(int result) {
        setResult(result);
        finishAfterTransition();
    }

    /**
     * Runs the show animation that fades the form back in over the loading spinner and reopens the
     * keyboard.
     */
    private void hideLoading() {
        ObjectAnimator loadingHide = ObjectAnimator.ofFloat(mLoading, View.ALPHA, 1.f, 0.f);
        ObjectAnimator containerShow = ObjectAnimator.ofFloat(mContainer, View.ALPHA, 0.f, 1.f);
        showAnimator = new AnimatorSet();
        showAnimator.playTogether(loadingHide, containerShow);
        showAnimator.setDuration(300);
        showAnimator.setInterpolator(InterpolatorUtils.getInterpolator(this));
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mLoading.setVisibility(View.INVISIBLE);
                mEditText.requestFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
        // Order matters here. Cancelling a running hide set fires its end listener, which makes
        // the form invisible, so that has to happen before this set's start listener makes the
        // form visible again.
        if (hideAnimator != null) hideAnimator.cancel();
        showAnimator.start();
    }

    private void showLoading() {
        {
            // The keyboard is hidden from whichever view holds focus; with no focused view there
            // is nothing to hide.
            View view = getCurrentFocus();
            if (view != null)
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        ObjectAnimator loadingShow = ObjectAnimator.ofFloat(mLoading, View.ALPHA, 0.f, 1.f);
        ObjectAnimator containerHide = ObjectAnimator.ofFloat(mContainer, View.ALPHA, 1.f, 0.f);
        hideAnimator = new AnimatorSet();
        hideAnimator.playTogether(loadingShow, containerHide);
        hideAnimator.setDuration(300);
        hideAnimator.setInterpolator(InterpolatorUtils.getInterpolator(this));
        hideAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                mLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mContainer.setVisibility(View.INVISIBLE);
            }
        });
        // Cancelling a running show set stops its fade, so the two sets do not drive the same
        // alpha values at once.
        if (showAnimator != null) showAnimator.cancel();
        hideAnimator.start();
    }

    /**
     * Logs the account out before closing with RESULT_CANCELED. Back presses take the same path.
     */
    @OnClick(R.id.approval_code_cancel)
    void dismiss() {
        AccountUtils.logout(this);
        finishWithResult(RESULT_CANCELED);
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval_code);

        // The keyboard's Send action submits the code; other editor actions fall through to
        // default handling.
        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                onValidate();
                return true;
            }
            return false;
        });
        mEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Reaching six characters submits without a tap, and every later change at six or
                // more characters submits again.
                if (s.length() >= 6) onValidate();
                // The OK button is enabled only while the field holds text.
                mValidateButton.setEnabled(s.length() > 0);
            }
        });
        // Only the key-down of Enter or D-pad centre submits, so one press does not submit twice.
        mEditText.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    onValidate();
                    return true;
                }
            }
            return false;
        });

        // Initial text and device name are set only on first creation, so restored input is not
        // overwritten. The text goes in once the view is attached, after onStart and onResume,
        // because six characters submit it.
        if (savedInstanceState == null) {
            String text = getIntent().getStringExtra("extra_initial_text");
            if (! TextUtils.isEmpty(text)) mEditText.post(() -> mEditText.setText(text));
            mDeviceEditText.setText(DeviceInfo.getDeviceName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on each resume rather than once in onCreate, so onValidate uses the account present
        // when the user returns. With no account the screen logs out and cancels.
        account = AccountUtils.getAccount(this);
        if (account == null) {
            Timber.d("Login error, account not found...");
            Toast.makeText(this, R.string.approval_code_not_logged_in_error, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    private CompositeDisposable disposables;

    @Override
    protected void onStart() {
        super.onStart();
        // Recreated on every start because a disposed CompositeDisposable cannot hold new
        // subscriptions. onStop disposes it, which drops any request still in flight.
        disposables = new CompositeDisposable();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!disposables.isDisposed()) disposables.dispose();
    }

    @OnClick(R.id.approval_code_ok)
    public void onValidate() {
        final String approval = mEditText.getText().toString();

        // An empty code shows an inline error, refocuses the field and sends nothing.
        if (TextUtils.isEmpty(approval)) {
            mTextInputLayout.setError(getString(R.string.approval_code_empty_code));
            mEditText.requestFocus();
            return;
        }

        showLoading();
        // Clearing the old error as the spinner appears means only the new request's outcome is
        // shown.
        mTextInputLayout.setError(null);

        // The code is posted only after AuthUserObservable emits a user for the account, and that
        // user value is not used. The work runs on the io scheduler, while both result callbacks
        // run on the main thread, where the views are touched.
        disposables.add(AuthUserObservable.create(this, account)
        .flatMap((Function<User, ObservableSource<AuthUuid>>) user -> shadowApi.approveClient(approval))
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(authUuid -> {
            hideLoading();
            finishWithResult(RESULT_OK);
        }, ex -> {
            // The form is brought back before any branch, so every failure leaves it usable; the
            // 401 and 404 branches then close the screen anyway.
            hideLoading();

            int ret;
            Object[] args;

            if (ex instanceof HttpException) {
                HttpException exception = (HttpException) ex;
                int code = exception.code();
                // Each handled status returns early. Only the default branch and the final else
                // fill ret and args for the shared message at the end.
                switch (code) {
                    case HttpsURLConnection.HTTP_NOT_FOUND:
                    { // 404
                        // A 404 is reported as too many retries, and the screen cancels.
                        Toast.makeText(this, R.string.approval_code_too_many_retries, Toast.LENGTH_SHORT).show();
                        finishWithResult(RESULT_CANCELED);
                        return;
                    }
                    case HttpsURLConnection.HTTP_FORBIDDEN:
                    { // 403
                        // A 403 keeps the screen open with a wrong-code error, so the user can try
                        // again.
                        mTextInputLayout.setError(getString(R.string.approval_code_gap_wrong_code_error));
                        return;
                    }
                    case 469:
                    { // 469
                        // A 469 shows a dialog built from the player_popup_vm_not_ready_yet
                        // strings and keeps the screen open.
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.player_popup_vm_not_ready_yet_title)
                                .setMessage(R.string.player_popup_vm_not_ready_yet_desc)
                                .setPositiveButton(R.string.player_popup_vm_not_ready_yet_positive, null)
                                .show();
                        return;
                    }
                    case HttpsURLConnection.HTTP_UNAUTHORIZED:
                    { // 401
                        // A 401 shows the not-logged-in toast and cancels without logging out.
                        Toast.makeText(this, R.string.approval_code_not_logged_in_error, Toast.LENGTH_SHORT).show();
                        finishWithResult(RESULT_CANCELED);
                        return;
                    }
                    default:
                    {
                        // For other statuses the error body is parsed as a ServiceError. If that
                        // yields a non-null object, its message and the status code form the
                        // inline error.
                        Response<?> response = exception.response();
                        if (response != null && response.errorBody() != null) {
                            try {
                                ServiceError error = gson.fromJson(response.errorBody().string(),
                                        ServiceError.class);
                                if (error != null) {
                                    mTextInputLayout.setError(getString(R.string.approval_code_gap_error,
                                            error.getMessage(), exception.code()));
                                    return;
                                }
                            } catch (JsonSyntaxException ignored) {}
                        }

                        // A missing, empty or malformed body falls back to the generic error
                        // carrying the status code, for example 500.
                        ret = R.string.approval_code_generic_error;
                        args = new Object[]{exception.code()};
                        break;
                    }
                }
            } else if (ex instanceof IOException) {
                // Network and other I/O failures get their own inline message with no code.
                mTextInputLayout.setError(getString(R.string.approval_code_network_error));
                return;
            } else {
                // Any other exception is shown by its simple class name, such as
                // NullPointerException.
                ret = R.string.approval_code_unkown_error;
                args = new Object[]{ex.getClass().getSimpleName()};
            }

            // Formats the chosen string with its arguments, for example the generic error with
            // 500.
            mTextInputLayout.setError(getString(ret, args));
        }));
    }
}
