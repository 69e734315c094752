/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), not the real library.
 * The served versions of play-services-ads lack the API the app calls, so this plain class gives
 * only the members the app uses. No ad is ever requested or shown.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    /** No ad can be loaded here: the callback always gets a no-fill failure. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        if (loadCallback != null) {
            loadCallback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL,
                    "No ad available (ads stand-in)"));
        }
    }

    public abstract void show(Activity activity);
}
