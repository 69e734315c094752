/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), not the real library.
 * The served versions of play-services-ads lack the API the app calls, so this plain class gives
 * only the members the app uses. No ad is ever requested or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    /** Reports completion at once; there are no ad adapters to start. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            listener.onInitializationComplete(new InitializationStatus() {
            });
        }
    }
}
