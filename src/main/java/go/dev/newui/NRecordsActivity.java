/*
 * Records screen: a five-page pager of HistoryTabFragment, each page filtering by one entry of
 * recordTypes. Five tab layouts jump the pager to their page and highlight themselves. When the
 * user's revenue data says to show revenue, a header shows the video, voice, gift and total
 * figures from NUserData. The withdraw link opens NGeneralWebViewActivity on the withdraw service
 * URL with the request parameters appended.
 */
package go.dev.newui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import go.dev.matchandtalk.R;
import go.dev.newui.fragments.HistoryTabFragment;
import go.dev.newui.objects.MyViewPager;
import go.dev.newui.objects.NTextView;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;

import alsarex.utility.ServiceOperator;

public class NRecordsActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;

    private NUserData nUser;

    private LinearLayout layoutRevenue, layoutBtnAll, layoutBtnVideo, layoutBtnVoice, layoutBtnGift, layoutBtnCoin;
    private TextView txtDiamond, txtGem, txtGift, txtRevenue;
    private NTextView txtWithdraw;

    /**
     * Must equal recordTypes.length, since getItem indexes recordTypes by position and a larger
     * count would throw ArrayIndexOutOfBoundsException.
     */
    private static final int NUM_PAGES = 5;
    private MyViewPager mPager;
    private PagerAdapter mPagerAdapter;

    /**
     * Order fixes the page index: all 0, video 1, voice 2, gift 3, outgoing 4, matching the tab
     * handlers in onClick.
     */
    private String[] recordTypes = {"all", "video", "voice", "gift", "outgoing"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nrecords);

        nUser = NUserData.getInstance();

        mPager = findViewById(R.id.viewPager);
        // Set before init, which only wires tabs that drive mPager.
        mPagerAdapter = new HistoryPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        init();
    }

    /**
     * Builds a new fragment per position on demand; the state adapter may destroy off-screen pages
     * and call getItem again later.
     */
    private class HistoryPagerAdapter extends FragmentStatePagerAdapter {

        public HistoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            HistoryTabFragment fragment = new HistoryTabFragment();

            fragment.setRecordType(recordTypes[position]);

            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    private void init() {

        AnalyticsController.getInstance().sendActionToFirebase("record_screen");

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setCurrentBackButton(findViewById(R.id.btnBack));

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.records_title));

        layoutRevenue = findViewById(R.id.layoutRevenue);
        // The same isShowRevenue flag hides the block and, further down, gates filling its texts,
        // so hidden revenue leaves the texts as laid out.
        layoutRevenue.setVisibility(nUser.getRevenue().isShowRevenue() ? View.VISIBLE : View.GONE);

        layoutBtnAll = findViewById(R.id.layoutBtnAll);
        layoutBtnAll.setOnClickListener(this);

        layoutBtnVideo = findViewById(R.id.layoutBtnVideo);
        layoutBtnVideo.setOnClickListener(this);

        layoutBtnVoice = findViewById(R.id.layoutBtnVoice);
        layoutBtnVoice.setOnClickListener(this);

        layoutBtnGift = findViewById(R.id.layoutBtnGift);
        layoutBtnGift.setOnClickListener(this);

        layoutBtnCoin = findViewById(R.id.layoutBtnCoin);
        layoutBtnCoin.setOnClickListener(this);

        txtDiamond = findViewById(R.id.txtDiamond);
        txtGem = findViewById(R.id.txtGem);
        txtGift = findViewById(R.id.txtGift);

        txtRevenue = findViewById(R.id.txtRevenue);
        txtWithdraw = findViewById(R.id.txtWithdraw);

        txtWithdraw.setOnClickListener(this);

        txtWithdraw.addUnderLine();

        if(nUser.getRevenue().isShowRevenue()) {
            txtDiamond.setText(nUser.getRevenue().getVideo());
            txtGem.setText(nUser.getRevenue().getVoice());
            txtGift.setText(nUser.getRevenue().getGift());

            txtRevenue.setText(getString(R.string.menu_revenue) + ": " + nUser.getRevenue().getTotal());
        }
    }

    @Override
    public void onClick(View view) {

        if(view == txtWithdraw) {

            // Builds the withdraw URL as the service path, "?", the parameter string, then
            // "&forcehtml=true", e.g. withdraw?<params>&forcehtml=true.
            String url = ServiceOperator.ParameterString(null);
            url = NewServiceList.withdraw + "?" + url + "&forcehtml=true";

            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            instance.startActivity(NGeneralWebViewActivity.class, bundle);

        } else if(view == layoutBtnAll) {
            mPager.setCurrentItem(0, true);
            resetBackgroundColorOfTabs(view);
        } else if(view == layoutBtnVideo) {
            mPager.setCurrentItem(1, true);
            resetBackgroundColorOfTabs(view);
        } else if(view == layoutBtnVoice) {
            mPager.setCurrentItem(2, true);
            resetBackgroundColorOfTabs(view);
        } else if(view == layoutBtnGift) {
            mPager.setCurrentItem(3, true);
            resetBackgroundColorOfTabs(view);
        } else if(view == layoutBtnCoin) {
            // The coin tab opens page 4, whose record type is "outgoing".
            mPager.setCurrentItem(4, true);
            resetBackgroundColorOfTabs(view);
        }

        // Runs for every click, including views not matched above.
        super.onClick(view);
    }

    /**
     * All five tabs are reset to white before the tapped one is set grey; reversing the order
     * would wipe the highlight. Any parse error is only logged.
     */
    private void resetBackgroundColorOfTabs(View btn) {

        try {
            layoutBtnAll.setBackgroundColor(Color.parseColor("#ffffff"));
            layoutBtnVideo.setBackgroundColor(Color.parseColor("#ffffff"));
            layoutBtnVoice.setBackgroundColor(Color.parseColor("#ffffff"));
            layoutBtnGift.setBackgroundColor(Color.parseColor("#ffffff"));
            layoutBtnCoin.setBackgroundColor(Color.parseColor("#ffffff"));

            btn.setBackgroundColor(Color.parseColor("#d6d6d6"));

        }catch (Exception ex) {
            AppUtil.printError(ex);
        }
    }
}
