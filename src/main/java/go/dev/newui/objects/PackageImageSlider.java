/*
 * Builds a three-page ViewPager of purchase promo images, each paired with a localized title. The
 * constructor finds R.id.pager in the given view and attaches a FragmentStatePagerAdapter on
 * BaseActivity.instance's support fragment manager. Each page is a PackageImagePageFragment given
 * the image and title at the same index. The field initializers read strings from
 * BaseActivity.instance, so it must be set before construction.
 */
package go.dev.newui.objects;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.fragments.PackageImagePageFragment;

public class PackageImageSlider {

    public static boolean isOpen;
    private LinearLayout mLayout;

    /**
     * Static, so it is shared by every slider. The constructor sets it to 3 to match res and
     * titles, and getItem indexes both arrays by page position.
     */
    private static int pageCount;
    private ViewPager mViewPager;
    private  ScreenSlidePagerAdapter mPagerAdapter;
    private int[] res = {R.mipmap.slider_1, R.mipmap.slider_2, R.mipmap.slider_3};
    private String[] titles = {BaseActivity.instance.getString(R.string.purchase_slider_call_camera),
                                BaseActivity.instance.getString(R.string.purchase_slider_call_voice),
                                BaseActivity.instance.getString(R.string.purchase_slider_message)};

    public PackageImageSlider(View view) {
        mViewPager = view.findViewById(R.id.pager);
        pageCount = 3;
        mPagerAdapter = new ScreenSlidePagerAdapter(BaseActivity.instance.getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 pairs slider_1 with the camera-call title, and later positions follow the
            // same index in both arrays.
            PackageImagePageFragment frag = new PackageImagePageFragment();
            frag.setFragment(res[position], titles[position]);
            return frag;
        }



        @Override
        public int getCount() {
            return PackageImageSlider.pageCount;
        }

    }


}
