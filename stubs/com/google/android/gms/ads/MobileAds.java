// Stand-in for Google Mobile Ads (not served here): initialising only logs that no ads are served.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "stand-in: " + appId + " serves no ads");
    }
}
