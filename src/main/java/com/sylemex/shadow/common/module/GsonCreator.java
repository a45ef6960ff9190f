/*
 * Builds a new Gson from GsonBuilderFactory's configuration on every call.
 */
package com.sylemex.shadow.common.module;

import com.google.gson.Gson;

public class GsonCreator {

    static Gson createGson() {
        return GsonBuilderFactory.createBuilder().create();
    }
}
