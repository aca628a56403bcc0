package com.gigamole.infinitecycleviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager (not served
 * by any registry), written from this app's callers: a ViewPager that pages the adapter it is
 * given; getRealItem() is the adapter position of the page shown.
 */
public class HorizontalInfiniteCycleViewPager extends ViewPager {
    public HorizontalInfiniteCycleViewPager(Context context) {
        super(context);
    }

    public HorizontalInfiniteCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getRealItem() {
        return getCurrentItem();
    }
}
