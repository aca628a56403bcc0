/*
 * Drives a gift panel. The gift list is loaded from the local database once, and a pager shows it
 * on a single page. Each page's grid calls Invoke here when a gift is tapped, which records the
 * selection and updates the preview. show(userID) sets the recipient. The send button then posts
 * the recipient and the gift through UserProcess.giftSend, and on a true result it plays a grow
 * animation whose end calls hide(). hide() clears the recipient and the selection, so both must be
 * set again before the next send. pageCount and isOpen are static, so every instance shares them.
 */
package go.dev.newui.objects;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.fragments.slider.GiftPartPageFragment;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The touch listener closes the panel on presses above the pager, and the callback interface lets
 * pages report the chosen gift.
 */
public class GiftSliderManager implements View.OnTouchListener, CallBackWithArgument<DBModel.Gift> {
    /**
     * pageCount is set to 1 whenever gifts exist, so the pager always has one page, and that page
     * holds the whole list.
     */
    private static int pageCount;
    /**
     * isOpen reflects the last show() or hide() call made by any instance.
     */
    public static boolean isOpen = false;
    /**
     * isAvaible is true only when the database returned at least one gift. When it is false, the
     * pager gets no adapter.
     */
    private boolean isAvaible;
    private LinearLayout mLayout, mLayoutSendArea, mLayoutGiftAnimLayout;
    private ImageButton mBtnSend;
    private ViewPager mViewPager;
    private ScreenSlidePagerAdapter mPagerAdapter;
    private List<DBModel.Gift> giftList;
    private Animation giftGrowAnim;
    private ImageView mImgAnimGift, mSelectedGiftIcon;
    private String selectedUserID, selectedGiftID;
    private CallBackWithArgument<DBModel.Gift> onSendGiftCallback;
    private DBModel.Gift selectedGift;
    private TextView mTxtMessage;
    private CallBack callBack;

    public GiftSliderManager(View baseLayout, CallBack callBack){
        init(baseLayout, callBack);
    }
    public GiftSliderManager(View baseLayout){
        init(baseLayout, null);
    }

    private void init(View baseLayout, CallBack callBack) {
        mLayout = (LinearLayout) baseLayout;
        mViewPager = baseLayout.findViewById(R.id.pager);
        mLayoutGiftAnimLayout = baseLayout.findViewById(R.id.layoutGiftAnimLayout);
        mLayoutSendArea = baseLayout.findViewById(R.id.layoutSendArea);
        mLayoutSendArea.setVisibility(View.GONE);
        mLayoutGiftAnimLayout.setVisibility(View.GONE);
        mSelectedGiftIcon = baseLayout.findViewById(R.id.imgSelectedGiftIcon);
        mSelectedGiftIcon.setVisibility(View.GONE);
        mImgAnimGift = baseLayout.findViewById(R.id.imgAnimGift);
        mTxtMessage = baseLayout.findViewById(R.id.txtMessage);
        mBtnSend = baseLayout.findViewById(R.id.btnSend);
        mLayout.setOnTouchListener(this);
        selectedUserID = "";
        mSelectedGiftIcon.setVisibility(View.GONE);
        this.callBack = callBack;
        // getGifts must not return null, because its size is read right away.
        giftList = MatDB.getInstance(BaseActivity.instance).getGifts();
        isAvaible = giftList.size() > 0;
        if (isAvaible) {
            pageCount = 1;
            mPagerAdapter = new ScreenSlidePagerAdapter(BaseActivity.instance.getSupportFragmentManager());
            mViewPager.setAdapter(mPagerAdapter);
        }

        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs both values: the recipient comes from show() and the gift from
                // Invoke. Both are reset to "" by hide().
                if(StringUtils.isEmpty(selectedUserID) || StringUtils.isEmpty(selectedGiftID))
                    return;

                Map<String, String> parameters = new HashMap<>();
                parameters.put("id",selectedUserID);
                parameters.put("gift_id",selectedGiftID);
                // The gift is always sent with empty content.
                parameters.put("content","");

                UserProcess.giftSend(parameters, new CallBackWithArgument<JSONObject>() {
                    @Override
                    public void Invoke(JSONObject result) {
                        try {
                            // The user info from the response is loaded before result is checked,
                            // so it is applied whether or not the send succeeded. A missing result
                            // key throws JSONException, which is logged, and then nothing else
                            // happens.
                            NUserData.getInstance().loadUserInfo(result);
                            if (result.getBoolean("result")) {
                                beginSendGiftAnimation();
                                // A registered send callback with a selected gift takes the place
                                // of the toast. Otherwise a gift_sent toast is shown.
                                if (onSendGiftCallback != null && selectedGift != null)
                                    onSendGiftCallback.Invoke(selectedGift);
                                else
                                    Toast.makeText(BaseActivity.instance, BaseActivity.instance.getString(R.string.gift_sent), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            AppUtil.printError(e);
                        }
                    }
                });
            }
        });
        // Ends construction in the hidden state. Because hide() also fires callBack, the callback
        // runs once during construction.
        hide();
    }

    /**
     * show() makes the panel and send area visible and sets the recipient. It does not clear a
     * gift selected earlier.
     */
    public void show(String userID) {
        mLayout.setVisibility(View.VISIBLE);
        mLayoutSendArea.setVisibility(View.VISIBLE);
        selectedUserID = userID;
        isOpen = true;
    }

    /**
     * Resets every view, the animation and the selection. callBack runs on each call, including
     * the one at the end of an animation.
     */
    public void hide() {
        mLayoutGiftAnimLayout.setVisibility(View.GONE);
        mSelectedGiftIcon.setVisibility(View.GONE);
        mLayout.setVisibility(View.GONE);
        mLayoutSendArea.setVisibility(View.GONE);
        giftGrowAnim = null;
        mImgAnimGift.clearAnimation();
        isOpen = false;
        mTxtMessage.setText("");
        selectedGift = null;
        selectedGiftID = "";
        selectedUserID = "";
        if (callBack != null)
            callBack.Invoke();
    }

    /**
     * Swaps the send area for the animation layout. The listener's onAnimationEnd calls hide(), so
     * the panel closes when the animation finishes.
     */
    private void beginSendGiftAnimation() {
        mLayoutGiftAnimLayout.setVisibility(View.VISIBLE);
        mSelectedGiftIcon.setVisibility(View.VISIBLE);
        mLayoutSendArea.setVisibility(View.GONE);

        giftGrowAnim = AnimationUtils.loadAnimation(BaseActivity.instance, R.anim.grow_and_alpha_anim);
        giftGrowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mImgAnimGift.setAnimation(giftGrowAnim);
    }

    /**
     * Plays the animation for a gift given by number, without sending anything. The match is by
     * string, so 7 matches id "7" but not "07". An unknown id does nothing. The send area stays as
     * it was.
     */
    public void onlySendGiftAnimation(int giftID) {
        if (giftList.size() == 0) return;
        DBModel.Gift selectedGift = null;
        for (DBModel.Gift g : giftList) {
            if (g.id.equals(String.valueOf(giftID))) {
                selectedGift = g;
                break;
            }
        }
        if (selectedGift != null) {
            mLayout.setVisibility(View.VISIBLE);
            selectedGiftID = selectedGift.id;
            // The image is looked up by name, so gift id 7 uses the drawable named gift_7.
            mImgAnimGift.setImageResource(AppUtil.getDrawableByName(BaseActivity.instance, "gift_" + selectedGift.id));
            beginSendGiftAnimation();
        }
    }

    /**
     * Only one send callback is kept, and a later call replaces the earlier one.
     */
    public void addOnSendGiftCallback(CallBackWithArgument<DBModel.Gift> onSendGiftCallback) {
        this.onSendGiftCallback = onSendGiftCallback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Example: with a 1000px layout and a 600px pager, a press with y < 330 closes the panel.
        // The 70 is raw pixels, not dp.
        // a touch above the pager area closes the slider
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && event.getY() < (mLayout.getMeasuredHeight() - (mViewPager.getMeasuredHeight() + 70))) {
            hide();
        }
        // Returning false leaves the touch unconsumed, so the layout's normal handling still runs.
        return false;
    }

    /**
     * Called by a page fragment when a cell is tapped. It stores the gift and its id for the send
     * button, then shows the quoted name, the gift label, the price and the coin label, and sets
     * both images from the gift_ drawable for that id.
     */
    @Override
    public void Invoke(DBModel.Gift gift) {
        if (mTxtMessage != null) {
            selectedGift = gift;
            selectedGiftID = gift.id;
            mTxtMessage.setText("\"" + gift.name + "\" " +
                    BaseActivity.instance.getString(R.string.gift) + " " + gift.price + " " +
                    BaseActivity.instance.getString(R.string.coin));
            mImgAnimGift.setImageResource(AppUtil.getDrawableByName(BaseActivity.instance, "gift_" + gift.id));
            mSelectedGiftIcon.setImageResource(AppUtil.getDrawableByName(BaseActivity.instance, "gift_" + gift.id));
            mSelectedGiftIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each getItem call builds a new page that gets the full gift list and this manager as its
     * selection callback.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            GiftPartPageFragment page = new GiftPartPageFragment();
            page.setFragment(giftList, GiftSliderManager.this);
            return page;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

}
