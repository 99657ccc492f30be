/*
 * Gives StatsReporter a context the first time a resumed activity is passed in, storing the
 * application context rather than the activity.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;

import app.telemetry.StatsReporter;

/** The SDK's context: set from each resumed activity, so the SDK has one even when started late. */
public final class SdkContext {
    public static void setContext(Activity activity) {
        StatsReporter reporter = StatsReporter.getInstance();
        if (reporter.getContext() == null) {
            // The application context outlives the activity, so the singleton never keeps a
            // finished activity alive.
            Context app = activity.getApplicationContext();
            reporter.attachContext(app);
        }
    }
}
