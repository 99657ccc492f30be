/*
 * Polls a condition up to 200 times, sleeping 25 ms and then draining the Robolectric main looper
 * each round so posted replies run, and fails with "timed out" if it is still false.
 */
package app.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Test helper: waits up to 5 s for a condition that replies on other threads make true, running the main looper meanwhile. */
public final class Await {

    private Await() {
    }

    public static void onMain(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
