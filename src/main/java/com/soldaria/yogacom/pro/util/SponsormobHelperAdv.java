// A plain stand-in for the ad network's download report: it only logs the call and sends nothing.
package com.soldaria.yogacom.pro.util;

import android.app.Activity;
import android.util.Log;

/**
 * Reports the app's download to the ad network.
 */
public class SponsormobHelperAdv {

    private static final String TAG = SponsormobHelperAdv.class.getSimpleName();

    /**
     * Only writes one info line under TAG; the caller gets no result and no exception.
     */
    public static void reportDownload(Activity activity, String appId) {
        Log.i(TAG, "Download report for " + appId + " not sent");
    }
}
