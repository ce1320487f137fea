/* Stand-in for Google Mobile Ads, which no registry serves with these classes: there is no ad service here, so every load fails (see README). */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /** The real SDK's code for "no ad to show". */
    public static final int NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(NO_FILL, "No ad service here");
    }
}
