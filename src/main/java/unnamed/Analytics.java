/*
 * Static wrappers that send Flurry events; a save becomes the event "Save" with one parameter,
 * "type", naming the feature.
 */
package unnamed;

import com.flurry.android.FlurryAgent;

import java.util.Collections;

public class Analytics {
    public static void logEvent(String event) {
        FlurryAgent.logEvent(event);
    }

    /** A photo was saved by the given feature. */
    public static void logSaveEvent(String type) {
        FlurryAgent.logEvent("Save", Collections.singletonMap("type", type));
    }
}
