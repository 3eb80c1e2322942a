/*
 * Blocks until a condition holds, draining the main looper before each check and sleeping 20 ms
 * between checks so background threads run; fails after about ten seconds.
 */
package io.pridaza.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets background work (AsyncTask, OkHttp) finish while the main looper runs what it posts. */
public final class TestUtil {

    private TestUtil() {
    }

    public static void idleUntil(BooleanSupplier done) {
        // Wall-clock time, because the background threads run in real time while the looper runs
        // on the shadow clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
