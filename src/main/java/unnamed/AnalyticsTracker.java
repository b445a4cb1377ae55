/*
 * One eagerly created tracker that logs each page view to Flurry as the event "PageView", with the
 * page name under the parameter "page".
 */
package unnamed;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Collections;

public class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void logPageView(Context ctx, String pageName) {
        FlurryAgent.logEvent("PageView", Collections.singletonMap("page", pageName));
    }
}
