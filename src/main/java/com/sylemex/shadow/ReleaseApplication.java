/*
 * Runs the shared startup first, then plants a debug tree and a ReleaseTree for logging.
 */
package com.sylemex.shadow;

import com.sylemex.shadow.common.utils.dog.ReleaseTree;

import timber.log.Timber;

public class ReleaseApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        Timber.plant(new Timber.DebugTree());
        Timber.plant(new ReleaseTree());
    }
}
