/* Stand-in for the ad service, which is not served here: it puts nothing paid on screen and only
 * logs the request. */
package com.brinedor.ad;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

public class FotoAdFactory {
    public static void createAdBanner(Activity activity, ViewGroup container) {
        Log.i("FotoAdFactory", "banner requested by " + activity.getClass().getSimpleName() + "; no ad is shown");
    }
}
