/*
 * Butter Knife binding for LandingActivity. The constructor looks up each view by id, stores the
 * field views on the target and attaches debounced click listeners that call its handler methods.
 * The clickable views are kept in fields so that unbind can detach their listeners and null every
 * reference. The login and debug menu views get only a listener and no target field.
 */
package com.sylemex.shadow;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LandingActivity_ViewBinding implements Unbinder {
    private LandingActivity target;

    private View viewShadowLogo;
    private View viewButtonLogin;
    private View viewButtonRegister;
    private View viewDebugMenu;

    /**
     * Uses the window's decor view as the root for all lookups.
     */
    public LandingActivity_ViewBinding(LandingActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public LandingActivity_ViewBinding(final LandingActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws an exception naming the field or method given in the description
        // when the id is missing, so the layout must contain every id used here.
        target.mRootView = Utils.findRequiredView(source, R.id.content_root_view, "field 'mRootView'");
        view = Utils.findRequiredView(source, R.id.landing_shadow_logo, "field 'mShadowLogoView' and method 'onShadowLogoClicked'");
        // castView checks the found view against ImageView before assigning it.
        target.mShadowLogoView = Utils.castView(view, R.id.landing_shadow_logo, "field 'mShadowLogoView'", ImageView.class);
        viewShadowLogo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShadowLogoClicked(p0);
            }
        });
        target.mAppNameView = Utils.findRequiredViewAsType(source, R.id.landing_app_name, "field 'mAppNameView'", TextView.class);
        target.mLandingButtonLayout = Utils.findRequiredView(source, R.id.landing_button_layout, "field 'mLandingButtonLayout'");
        view = Utils.findRequiredView(source, R.id.landing_button_register, "field 'mLandingButtonRegister' and method 'onButtonRegisterClicked'");
        target.mLandingButtonRegister = Utils.castView(view, R.id.landing_button_register, "field 'mLandingButtonRegister'", Button.class);
        viewButtonRegister = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onButtonRegisterClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.landing_button_login, "method 'onButtonLoginClicked'");
        viewButtonLogin = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onButtonLoginClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.landing_debug_menu, "method 'onButtonDebugMenuClicked'");
        viewDebugMenu = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onButtonDebugMenuClicked();
            }
        });
    }

    /**
     * Clears the target first, so a second call throws IllegalStateException instead of touching
     * nulled views.
     */
    @Override public void unbind() {
        LandingActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRootView = null;
        target.mShadowLogoView = null;
        target.mAppNameView = null;
        target.mLandingButtonLayout = null;
        target.mLandingButtonRegister = null;

        // The listeners are removed so the views no longer reference the activity through these
        // anonymous listener classes.
        viewShadowLogo.setOnClickListener(null);
        viewShadowLogo = null;
        viewButtonRegister.setOnClickListener(null);
        viewButtonRegister = null;
        viewButtonLogin.setOnClickListener(null);
        viewButtonLogin = null;
        viewDebugMenu.setOnClickListener(null);
        viewDebugMenu = null;
    }
}
