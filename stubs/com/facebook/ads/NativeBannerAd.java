package com.facebook.ads;

import android.view.View;

import java.util.List;

/**
 * Stand-in for Facebook Audience Network's NativeBannerAd (the ad network cannot be reached here):
 * no ad is ever served, so an ad has no content and registering views does nothing.
 */
public class NativeBannerAd {
    public void unregisterView() {
    }

    public String getAdCallToAction() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getSponsoredTranslation() {
        return null;
    }

    public void registerViewForInteraction(View view, AdIconView iconView, List<View> clickableViews) {
    }
}
