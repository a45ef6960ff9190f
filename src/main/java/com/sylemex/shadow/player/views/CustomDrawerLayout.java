/*
 * Drawer layout whose touch handling depends on the child with id player_left_panel, which is
 * found once inflation finishes. Every event still reaches DrawerLayout.onTouchEvent first; only
 * the value returned from it is replaced.
 */
package com.sylemex.shadow.player.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.sylemex.shadow.R;

public class CustomDrawerLayout extends DrawerLayout {


    View leftPanel;

    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Scales by densityDpi / DENSITY_DEFAULT (160), so at 480 dpi 5 dp becomes 15 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The lookup has to wait for inflation, because the panel child exists only then; until
        // this runs leftPanel is null.
        leftPanel = this.findViewById(R.id.player_left_panel);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);

        float x = ev.getX();
        // A down past the first 5 dp, when isDrawerOpen(leftPanel) is false, is passed on to isDrawerVisible(leftPanel);
        // every other event is consumed.
        if(x > dpToPx(getContext(), 5) && ev.getAction() == MotionEvent.ACTION_DOWN && !isDrawerOpen(leftPanel)) {
            return isDrawerVisible(leftPanel);
        }

        return true;
    }
}
