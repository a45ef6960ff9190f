/*
 * Connects an ApprovalCodeActivity to its layout. The constructor finds each required view by id
 * under a root view, stores it in the activity's fields, and attaches click listeners. The OK
 * button's listener calls onValidate and the cancel button's listener calls dismiss. unbind
 * reverses this by nulling the fields and removing both listeners, and it may run only once.
 */
package com.sylemex.shadow.register;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sylemex.shadow.R;

public class ApprovalCodeActivity_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind, which is how a second unbind call is detected.
     */
    private ApprovalCodeActivity target;

    /**
     * Kept only so that unbind can detach their click listeners.
     */
    private View okView;
    private View cancelView;

    public ApprovalCodeActivity_ViewBinding(ApprovalCodeActivity target) {
        // Searches the whole window's decor view, so the content view has to be set already.
        this(target, target.getWindow().getDecorView());
    }

    public ApprovalCodeActivity_ViewBinding(final ApprovalCodeActivity target, View source) {
        this.target = target;

        // Each lookup throws, naming the field, if the id is missing or the view has another type.
        target.mLoading = Utils.findRequiredViewAsType(source, R.id.approval_code_dialog_loading, "field 'mLoading'", ProgressBar.class);
        target.mContainer = Utils.findRequiredViewAsType(source, R.id.approval_code_dialog_container, "field 'mContainer'", ViewGroup.class);
        target.mEditText = Utils.findRequiredViewAsType(source, R.id.approval_code_code_edit_text, "field 'mEditText'", EditText.class);
        target.mDeviceEditText = Utils.findRequiredViewAsType(source, R.id.approval_code_device_name_edit_text, "field 'mDeviceEditText'", EditText.class);
        target.mTextInputLayout = Utils.findRequiredViewAsType(source, R.id.approval_code_input_layout, "field 'mTextInputLayout'", TextInputLayout.class);
        // The OK view is looked up once and serves both as the button field and as the click
        // target for onValidate.
        View view = Utils.findRequiredView(source, R.id.approval_code_ok, "field 'mValidateButton' and method 'onValidate'");
        target.mValidateButton = Utils.castView(view, R.id.approval_code_ok, "field 'mValidateButton'", Button.class);
        okView = view;
        // The debouncing listener drops rapid repeat clicks, so a quick double tap calls
        // onValidate once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onValidate();
            }
        });
        view = Utils.findRequiredView(source, R.id.approval_code_cancel, "method 'dismiss'");
        cancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.dismiss();
            }
        });
    }

    @Override public void unbind() {
        ApprovalCodeActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulled before the fields are cleared, so a repeated call throws instead of clearing
        // twice.
        this.target = null;

        target.mLoading = null;
        target.mContainer = null;
        target.mEditText = null;
        target.mDeviceEditText = null;
        target.mTextInputLayout = null;
        target.mValidateButton = null;

        // Removing the listeners drops their references to the activity.
        okView.setOnClickListener(null);
        okView = null;
        cancelView.setOnClickListener(null);
        cancelView = null;
    }
}
