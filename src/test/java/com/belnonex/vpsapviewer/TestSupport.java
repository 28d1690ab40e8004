/*
 * Lets tests wait for background work in the app by polling a condition while running the main
 * looper, failing after 20 seconds.
 */
package com.belnonex.vpsapviewer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until the app's background loads have delivered. */
final class TestSupport {
    private TestSupport() {
    }

    static void waitUntil(BooleanSupplier done) {
        // The 20 second limit is checked only between polls, so one slow poll can run past it.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last run lets posted work settle before the test reads results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
