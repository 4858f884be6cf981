// Stand-in for Google Mobile Ads (not served here): never loaded; every load reports no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private String mAdUnitId;
    private AdListener mListener;
    private boolean mImmersive;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdListener.postNoFill(() -> mListener);
    }

    /**
     * Always false in this stub; the real class returns true once an ad has loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public void setImmersiveMode(boolean immersive) {
        mImmersive = immersive;
    }

    public void show() {
        Log.w("InterstitialAd", "stand-in: no ad loaded for " + mAdUnitId);
    }
}
