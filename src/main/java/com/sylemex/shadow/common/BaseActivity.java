/*
 * Base for activities that fills preferences, shadowApi and gson from the application's dependency
 * component in onCreate. It also binds ButterKnife views after each setContentView variant, so
 * subclass view fields are set once a layout exists.
 */
package com.sylemex.shadow.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.sylemex.shadow.BaseApplication;
import com.sylemex.shadow.common.utils.PreferenceStore;
import com.google.gson.Gson;

public abstract class BaseActivity extends AppCompatActivity {
    protected PreferenceStore preferences;
    protected ShadowApi shadowApi;
    protected Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // inject(this) resolves to the BaseActivity overload for every subclass, so only these
        // three protected fields are filled, and a subclass can use them only after super.onCreate
        // returns.
        BaseApplication.get(this).getComponent().inject(this);
    }


    private void injectViews(){
        // This is called after the layout has been inflated so we can bind the views here
        ButterKnife.bind(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.injectViews();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injectViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injectViews();
    }


}
