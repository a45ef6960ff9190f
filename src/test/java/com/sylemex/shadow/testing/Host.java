package com.sylemex.shadow.testing;

import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: drives the main looper while the stand-ins' threads call back.
 */
public final class Host {

    private Host() {
    }

    /** Clicks as a user does: the click, then what the main looper has queued. */
    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, failing after 30 s. */
    public static void idleUntil(BooleanSupplier condition, String what) {
        idleUntil(condition, 30_000, what);
    }

    static void idleUntil(BooleanSupplier condition, long timeoutMillis, String what) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            if (Looper.myLooper() == Looper.getMainLooper()) idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
