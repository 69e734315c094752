/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), not the real library.
 * The served versions of play-services-ads lack the API the app calls, so this plain class gives
 * only the members the app uses. No ad is ever requested or shown.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /** Standard banner, 320x50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
