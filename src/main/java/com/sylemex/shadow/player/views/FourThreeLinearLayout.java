/*
 * Linear layout that keeps its measured width and sets its height to 0.625 of it, rounded,
 * whatever height the parent offered; e.g. 1280 wide gives 800 high.
 */
package com.sylemex.shadow.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FourThreeLinearLayout extends LinearLayout {
    public FourThreeLinearLayout(Context context) {
        super(context);
    }

    public FourThreeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FourThreeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int originalWidth = getMeasuredWidth();

        // Children were already measured against the original height spec by super.onMeasure; only
        // this layout's own height is overridden.
        setMeasuredDimension(originalWidth, Math.round(originalWidth * 0.625f));

    }

}
