/*
 * Fills LoginActivity's view fields by looking each id up under a source view and sends clicks on
 * the login button to onLoginClicked. The one-argument constructor uses the window's decor view as
 * the source, so it has to run after setContentView has inflated activity_login. Each string names
 * the field or method bound in that lookup.
 */
package com.sylemex.shadow.register;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sylemex.shadow.R;

public class LoginActivity_ViewBinding implements Unbinder {
    private LoginActivity target;
    private View loginButtonView;

    public LoginActivity_ViewBinding(LoginActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        target.mRootView = Utils.findRequiredView(source, R.id.login_root_view, "field 'mRootView'");
        target.mEmail = Utils.findRequiredViewAsType(source, R.id.login_edit_email, "field 'mEmail'", EditText.class);
        target.mEmailLayout = Utils.findRequiredViewAsType(source, R.id.login_edit_email_layout, "field 'mEmailLayout'", TextInputLayout.class);
        target.mPassword = Utils.findRequiredViewAsType(source, R.id.login_edit_password, "field 'mPassword'", EditText.class);
        target.mPasswordLayout = Utils.findRequiredViewAsType(source, R.id.login_edit_layout_password, "field 'mPasswordLayout'", TextInputLayout.class);
        target.mActionBar = Utils.findRequiredViewAsType(source, R.id.login_action_bar, "field 'mActionBar'", Toolbar.class);
        // One view is both stored as mLoginButton and given the click listener; loginButtonView
        // keeps a reference to it in this binding.
        View view = Utils.findRequiredView(source, R.id.login_button_login, "field 'mLoginButton' and method 'onLoginClicked'");
        target.mLoginButton = Utils.castView(view, R.id.login_button_login, "field 'mLoginButton'", Button.class);
        loginButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onLoginClicked();
            }
        });
    }

    @Override public void unbind() {
        LoginActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRootView = null;
        target.mEmail = null;
        target.mEmailLayout = null;
        target.mPassword = null;
        target.mPasswordLayout = null;
        target.mActionBar = null;
        target.mLoginButton = null;

        loginButtonView.setOnClickListener(null);
        loginButtonView = null;
    }
}
