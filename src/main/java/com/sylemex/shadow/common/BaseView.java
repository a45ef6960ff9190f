package com.sylemex.shadow.common;

import android.content.Context;
import android.view.View;

import butterknife.ButterKnife;

public abstract class BaseView extends View {
    public BaseView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Bind the views of this view once inflated
        ButterKnife.bind(this);
    }


}
