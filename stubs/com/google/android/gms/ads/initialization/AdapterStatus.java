package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK's AdapterStatus (see MobileAds): one ad network
 * adapter's state.
 */
public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
