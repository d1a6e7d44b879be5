/*
 * Stand-in for AdMob's ad listener (Google Mobile Ads is not served here).
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
