/*
 * Holds the Context supplied at construction so that AppModule_ProvideContextFactory can hand it
 * out.
 */
package com.sylemex.shadow.common.module;

import android.content.Context;

public class AppModule {

    private final Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }
}
