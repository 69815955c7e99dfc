/*
 * Polls a condition for up to 10 seconds. Each round drains the main looper and pauses 20 ms, so
 * work posted from another thread reaches its main-thread handlers; on timeout it fails with
 * AssertionError.
 */
package com.drarozo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the main looper run until the app has handled what came from another thread, such as the stand-in server. */
public final class TestSupport {

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
