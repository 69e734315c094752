/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), not the real library.
 * The served versions of play-services-ads lack the API the app calls, so this plain class gives
 * only the members the app uses. No ad is ever requested or shown.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    /** The code the real SDK uses when no ad could be filled. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
