/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), not the real library.
 * The served versions of play-services-ads lack the API the app calls, so this plain class gives
 * only the members the app uses. No ad is ever requested or shown.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
