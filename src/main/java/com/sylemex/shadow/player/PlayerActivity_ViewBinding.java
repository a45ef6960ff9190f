/*
 * Fills PlayerActivity's view fields and two dimension values from a view tree, and routes clicks
 * on the menu view to onMenuClicked. The constructor looks up each view by id, casts it to its
 * field's type, and then reads the resources. unbind undoes this: it nulls the fields and detaches
 * the click listener. It can run only once, because a second call finds the target already cleared
 * and throws.
 */
package com.sylemex.shadow.player;

import android.content.res.Resources;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sylemex.shadow.R;
import com.sylemex.shadow.player.views.AspectRatioFrameLayout;
import com.sylemex.shadow.player.views.DraggableLogoView;

public class PlayerActivity_ViewBinding implements Unbinder {
    private PlayerActivity target;

    /**
     * Kept only so unbind can remove the click listener it set, even after the activity field has
     * been cleared.
     */
    private View menuView;

    public PlayerActivity_ViewBinding(PlayerActivity target) {
        // Uses the window's decor view as the root, so the activity's layout must already be set,
        // since every lookup below requires its view to exist.
        this(target, target.getWindow().getDecorView());
    }

    public PlayerActivity_ViewBinding(final PlayerActivity target, View source) {
        this.target = target;


        View view;
        target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.player_drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
        // One view backs both a field and a click handler, so it is found once here and cast
        // separately on the next line.
        view = Utils.findRequiredView(source, R.id.player_menu, "field 'mDraggableLogoView' and method 'onMenuClicked'");
        target.mDraggableLogoView = Utils.castView(view, R.id.player_menu, "field 'mDraggableLogoView'", DraggableLogoView.class);
        menuView = view;
        // A debouncing listener drops rapid repeat clicks, so one burst of taps does not run
        // onMenuClicked several times.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        target.onMenuClicked();
                    }
                });
        target.mDrawerNavigation = Utils.findRequiredViewAsType(source, R.id.player_left_panel, "field 'mDrawerNavigation'", NavigationView.class);
        target.mAdaptiveRatioFrameLayout = Utils.findRequiredViewAsType(source, R.id.player_video_frame, "field 'mAdaptiveRatioFrameLayout'", AspectRatioFrameLayout.class);
        target.mContentFrame = Utils.findRequiredViewAsType(source, R.id.player_content_frame, "field 'mContentFrame'", FrameLayout.class);
        target.mStateTextView = Utils.findRequiredViewAsType(source, R.id.player_state, "field 'mStateTextView'", TextView.class);


        // Padding is taken as a whole pixel size, while text size stays a float dimension.
        Resources res = source.getContext().getResources();
        target.mStateTextPadding = res.getDimensionPixelSize(R.dimen.spacing_normal);
        target.mStateTextSize = res.getDimension(R.dimen.player_state_text_font_size);
    }

    @Override public void unbind() {
        PlayerActivity target = this.target;
        // The target is cleared before the fields, so any later unbind call fails here instead of
        // touching a released activity.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mDrawerLayout = null;
        target.mDraggableLogoView = null;
        target.mDrawerNavigation = null;
        target.mAdaptiveRatioFrameLayout = null;
        target.mContentFrame = null;
        target.mStateTextView = null;

        // Removing the listener stops the view from holding the anonymous listener, which refers
        // to the activity.
        menuView.setOnClickListener(null);
        menuView = null;
    }
}
