package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener. The stand-in loads no ads, so it is never called.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
