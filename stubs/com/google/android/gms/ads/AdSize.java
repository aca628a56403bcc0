package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdSize (see MobileAds): the banner sizes, told apart by
 * identity.
 */
public final class AdSize {
    /** 320 x 50 dp. */
    public static final AdSize BANNER = new AdSize();
    /** 300 x 250 dp. */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
