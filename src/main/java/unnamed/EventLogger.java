/*
 * Sends a Flurry event whose single parameter, "value", carries the given string.
 */
package unnamed;

import com.flurry.android.FlurryAgent;

import java.util.Collections;

public class EventLogger {
    /** An analytics event with one value. */
    public static void logEvent(String eventName, String value) {
        FlurryAgent.logEvent(eventName, Collections.singletonMap("value", value));
    }
}
