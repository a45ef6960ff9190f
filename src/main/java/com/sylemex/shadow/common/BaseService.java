/*
 * Base service whose gson field is filled by BaseService_MembersInjector.
 */
package com.sylemex.shadow.common;

import android.app.Service;

import com.google.gson.Gson;

public abstract class BaseService extends Service {
    protected Gson gson;
}
