/* Stand-in for the Crashlytics crash-report service, which is not served here:
 * logException only writes the throwable to the Android log. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable t) {
        // Nothing is queued for a later crash-report upload, which Crashlytics would do.
        Log.e("Crashlytics", "non-fatal exception", t);
    }
}
