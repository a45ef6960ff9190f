/*
 * Thread base class whose gson field is filled by BaseThread_MembersInjector.
 */
package com.sylemex.shadow.common;

import com.google.gson.Gson;

public class BaseThread extends Thread {
    protected Gson gson;
}
