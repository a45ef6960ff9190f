package com.sylemex.shadow;

import com.sylemex.shadow.common.utils.dog.Dog;
import com.sylemex.shadow.common.utils.dog.ReleaseTree;

/**
 * Logging setup for release builds.
 */
public class ReleaseApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Console logging plus the release tree, added after base setup.
        Dog.bury(new Dog.ConsoleTree());
        Dog.bury(new ReleaseTree());
    }
}
