// Stand-in for Google Mobile Ads (not served here): every load ends in "no fill" (code 3), on the main looper.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    /** Reports "no fill" later on the main looper to the listener that {@code source} holds then. */
    static void postNoFill(final Source source) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener l = source.listener();
            if (l != null) {
                LoadAdError e = new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.");
                l.onAdFailedToLoad(e.getCode());
                l.onAdFailedToLoad(e);
            }
        });
    }

    interface Source {
        AdListener listener();
    }
}
