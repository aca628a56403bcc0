package go.dev.newui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import go.dev.matchandtalk.R;
import go.dev.newui.fragments.BaseFragment;
import go.dev.newui.fragments.NMenuFragment;
import go.dev.newui.fragments.NMessageFragment;
import go.dev.newui.fragments.NNotificationFragment;
import go.dev.newui.fragments.NUserListFragment;
import go.dev.newui.objects.GiftSliderManager;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.RingToneManager;
import go.dev.newui.objects.upload.Upload;
import go.dev.newui.objects.upload.UploadListener;
import go.dev.newui.services.CallProcess;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.LocaleManager;
import go.dev.newui.utility.MyPreference;
import go.dev.newui.utility.OpenTokConfig;

import alsarex.callback.CallBack;
import alsarex.utility.AppControl;
import alsarex.utility.MyProgress;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen with four bottom tabs (user list, messages, notifications, menu) plus a random-call
 * button. Tab fragments are created once and then hidden or shown, so each tab keeps its state
 * between switches.
 */
public class NMainActivity extends BaseActivity implements View.OnClickListener {


    //region Common
    public static NMainActivity instance;
    protected Dialog loadingDialog;
    /**
     * Static so it outlives a single instance. onBackPressed compares it with menuItemUser to
     * decide whether back returns to the user list or asks to exit.
     */
    private static View selectedMenuItem;
    public boolean discountedShowed = false;

    private Toolbar toolbar;
    private LinearLayout menuItemUser;
    private FrameLayout menuItemMessage;
    private LinearLayout menuItemMenu;
    private ImageView menuItemRandom;
    private FrameLayout menuItemNotify;
    private FrameLayout randomPopup;
    private FrameLayout randomPopupButton;
    private ImageButton ic_close;
    protected Handler randomPopupHandler = new Handler();
    /**
     * Each run calls checkUserList, which posts this runnable again until the user list has
     * entries, giving a one-second poll.
     */
    protected Runnable randomPopupRunnable = new Runnable() {
        public void run() {
            checkUserList();
        }
    };
    private TextView txtCountMessage;
    private TextView txtCountNotify;

    //endregion


    //region Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nmain);
        init();

        // The listed IDs are marked as test devices in the MobileAds request configuration. This
        // takes effect only for ad requests made after this call.
        List<String> testDeviceIds = Arrays.asList("B66352E2CC094BD0DB559EBFE74A53B1");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }
    //endregion

    //region UI Handler
    void init() {
        randomPopup = findViewById(R.id.randomPopup);
        randomPopup.setVisibility(View.GONE);
        ic_close = findViewById(R.id.ic_close);
        ic_close.setOnClickListener(this);
        randomPopupButton = findViewById(R.id.randomPopupButton);
        randomPopupButton.setOnClickListener(this);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        menuItemUser = findViewById(R.id.menuItemUser);
        menuItemUser.setOnClickListener(this);
        menuItemMessage = findViewById(R.id.menuItemMessage);
        menuItemMessage.setOnClickListener(this);
        menuItemNotify = findViewById(R.id.menuItemNotify);
        menuItemNotify.setOnClickListener(this);
        menuItemMenu = findViewById(R.id.menuItemMenu);
        menuItemMenu.setOnClickListener(this);
        menuItemRandom = findViewById(R.id.menuItemRandom);
        menuItemRandom.setOnClickListener(this);
        if(NUserData.getInstance().getStatus().isReversedMode()) menuItemRandom.setImageResource(R.drawable.ic_random_call_vip);

        // These must be looked up before resetMenuItems below, which sets their backgrounds and
        // would fail on null views.
        txtCountMessage = findViewById(R.id.txtCountMessage);
        txtCountNotify = findViewById(R.id.txtCountNotify);


        // The user tab is highlighted first. changeFragment may then switch to another tab through
        // performClick, which highlights again.
        resetMenuItems(menuItemUser);
        updateToolbarViews();
        changeFragment(getIntent().getAction());

        // The incoming extra is "userId", but NProfileActivity receives it as "userID". The
        // profile opens on top of the main screen.
        String userId = getIntent().getStringExtra("userId");
        if (StringUtils.isNotEmpty(userId)) {
            Intent intent = new Intent(this, NProfileActivity.class);
            intent.putExtra("userID", userId);
            startActivity(intent);
        }

        // Only logs each adapter's name, description and latency once initialization finishes.
        // Nothing else waits on it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.d("MyApp", String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }
            }
        });

        checkUserList();
    }

    protected void checkUserList() {
        // Runs only while AppControl.tutorial is set, so no polling happens otherwise.
        if(!AppControl.tutorial) return;
        boolean setTimer = true;
        // Once the list fragment exists and holds at least one user, polling stops and the popup
        // is offered. Until then it retries every 1000 ms.
        if(NUserListFragment.fragmentInstance != null && NUserListFragment.fragmentInstance.userList != null && NUserListFragment.fragmentInstance.userList.size() > 0) {
            setTimer = false;
            randomPopupHandler.removeCallbacks(randomPopupRunnable);
            showRandomPopup();
        }
        if(setTimer) {
            randomPopupHandler.postDelayed(randomPopupRunnable, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == ic_close) {
            randomPopup.setVisibility(View.GONE);
        } else    if (v == menuItemUser) {
            resetMenuItems(v);
            openFragment("home");
        } else    if (v == menuItemMessage) {
            resetMenuItems(v);
            openFragment("message");
        } else    if (v == menuItemNotify) {
            resetMenuItems(v);
            openFragment("notification");
        } else    if (v == menuItemMenu) {
            resetMenuItems(v);
            openFragment("menu");
        } else    if (v == menuItemRandom || v == randomPopupButton) {
            if(v == randomPopupButton) randomPopup.setVisibility(View.GONE);
            if (NUserData.getInstance().getStatus().isReversedMode()) {
                AnalyticsController.getInstance().sendActionToFirebase("vip_call_button_click");
                AnalyticsController.getInstance().sendActionToFirebaseWithFirst("vip_call_button_click_unique");
            } else {
                AnalyticsController.getInstance().sendActionToFirebase("random_call");
            }
            // Runs when the random call request returns. Any JSONException from a missing key is
            // caught below, so no call screen starts.
            CallProcess.randomCall(object -> {
                AnalyticsController.getInstance().sendActionToFirebaseWithFirst("first_call");
                NUserData.getInstance().loadUserInfo(object);

                try {
                    // With isMfc set, the callInfo in this response is never read. The separate
                    // fakeCall request supplies the call data instead.
                    if (NUserData.getInstance().getStatus().isMfc()) {
                        fakeCall(object);
                        return;
                    }
                    JSONObject info = object.getJSONObject("callInfo");
                    String call_type = info.getString("call_type");

                    if (NUserData.getInstance().getStatus().isReversedMode()) {
                        AnalyticsController.getInstance().sendActionToFirebase("vip_call");
                    }
                    // Both flags are reset to false first, so a reversed value from an earlier
                    // call does not carry over.
                    OpenTokConfig.isReversed = false;
                    boolean is_reversed = info.getBoolean("is_reversed");
                    BaseActivity.instance.isVipRandomCall = false;
                    if (is_reversed) {
                        BaseActivity.instance.isVipRandomCall = true;
                        OpenTokConfig.isReversed = true;
                    }
                    String err = object.getString("errorcode");
                    // An errorcode of "1005007" on a reversed call logs both "vip_call_no_match"
                    // and "vip_call_not_connected", because any non-empty code triggers the second
                    // event.
                    if (BaseActivity.instance.isVipRandomCall && err.equals("1005007"))
                        AnalyticsController.getInstance().sendActionToFirebase("vip_call_no_match");
                    if (BaseActivity.instance.isVipRandomCall && !err.equals(""))
                        AnalyticsController.getInstance().sendActionToFirebase("vip_call_not_connected");
                    // Every OpenTokConfig call field is written before the call screen is started.
                    OpenTokConfig.SESSION_ID = info.getString("session_id");
                    OpenTokConfig.TOKEN = info.getString("call_token");
                    OpenTokConfig.CALL_KEY = info.getString("call_key");
                    OpenTokConfig.otherUserId = info.getJSONObject("userInfo").getString("id");
                    OpenTokConfig.otherUsername = info.getJSONObject("userInfo").getString("user_name");
                    OpenTokConfig.otherUserPhoto = info.getJSONObject("userInfo").getString("photo");
                    OpenTokConfig.whoCall = OpenTokConfig.WhoCall.me;
                    // Any call_type other than "video" opens the voice call screen.
                    if (call_type.equals("video"))
                        BaseActivity.instance.startActivity(NVideoCallActivity.class);
                    else
                        BaseActivity.instance.startActivity(NVoiceCallActivity.class);
                } catch (JSONException ex) {
                    AppUtil.printError(ex);
                }
            });

        }
    }

    protected boolean mfc = false;

    private void fakeCall(JSONObject object) {
        // The progress dialog is dismissed in the finally block, so it closes even when the
        // response cannot be parsed.
        loadingDialog = new MyProgress(this, false);
        loadingDialog.show();
        System.out.println("mfc_response = " + object);
        CustomRequest req = new CustomRequest().url(NewServiceList.fakeCall);


        RequestHandler requestHandler = new RequestHandler(this);
        requestHandler.request(req, new CallbackHandler<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Set as soon as a response arrives, before parsing, so it stays true even if a
                // key is missing.
                mfc = true;
                try {
                    JSONObject info = response.getJSONObject("callInfo");
                    // The three session fields are set to "-" so that values from an earlier real
                    // call do not remain.
                    OpenTokConfig.SESSION_ID = "-";
                    OpenTokConfig.TOKEN = "-";
                    OpenTokConfig.CALL_KEY = "-";
                    OpenTokConfig.otherUserId = info.getString("id");
                    OpenTokConfig.otherUsername = info.getString("user_name");
                    OpenTokConfig.otherUserPhoto = info.getString("photo");
                    OpenTokConfig.otherUserVideo = info.getString("video");
                    OpenTokConfig.otherUserVideoId = info.getInt("video_id");
                    OpenTokConfig.whoCall = OpenTokConfig.WhoCall.me;
                    BaseActivity.instance.startActivity(NVideoFCallActivity.class);


                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    loadingDialog.dismiss();
                }

            }
        });
    }

    public NUserListFragment nUserListFragment;
    public NMessageFragment nMessageFragment;
    public NNotificationFragment nNotificationFragment;
    public NMenuFragment nMenuFragment;


    /**
     * The tab fragment currently shown. It stays null until the first openFragment(String) call,
     * so nothing is hidden then.
     */
    public BaseFragment activeFragment = null;

    public void changeFragment(String action) {
        // Message and notification actions go through performClick, so the tab icons update
        // exactly as on a tap. The "available" action opens a profile over the user list tab only
        // when a push user ID is present. Anything else, including a null action, falls back to
        // the user list tab.
        if (action != null && action.equals("com.matchandtalk.action.message")) {
            menuItemMessage.performClick();
        } else if (action != null && action.equals("com.matchandtalk.action.notification")) {
            menuItemNotify.performClick();
        } else if (action != null && action.equals("com.matchandtalk.action.available") && !StringUtils.isEmpty(AppParameters.PushFromUserID)) {
            Intent intent = new Intent(this, NProfileActivity.class);
            intent.putExtra("userID", AppParameters.PushFromUserID);
            startActivity(intent);
            openFragment("home");
        } else {
            resetMenuItems(menuItemUser);
            openFragment("home");
        }
    }

    public void showRandomPopup() {
        // Shown at most once: the "random_popup" value is written before the popup becomes
        // visible. After that, any non-empty stored value makes this return early.
        if(!LocaleManager.getValue(this, "random_popup").equals("")) return;
        LocaleManager.setValue(this, "random_popup", "showed");
        randomPopup.setVisibility(View.VISIBLE);
    }

    public void goToMenu() {
        resetMenuItems(menuItemMenu);
        openFragment("menu");
    }

    public void goToUserList(Bundle data) {
        resetMenuItems(menuItemUser);
        openFragment("home", data);
    }


    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    public void updateToolbarViews() {

        runOnUiThread(() -> {

            NUserData userData = NUserData.getInstance();


            // Badge rule: above 99 shows "99+", 1 to 99 shows the number, and 0 or less hides the
            // badge. For example, 150 messages shows "99+" and 7 shows "7".
            if (userData.getCount().getMessage() > 99) {
                txtCountMessage.setVisibility(View.VISIBLE);
                txtCountMessage.setText("99+");
            } else if (userData.getCount().getMessage() > 0) {
                txtCountMessage.setVisibility(View.VISIBLE);
                txtCountMessage.setText(String.valueOf(userData.getCount().getMessage()));
            } else {
                txtCountMessage.setVisibility(View.GONE);
            }


            if (userData.getCount().getNotification() > 99) {
                txtCountNotify.setVisibility(View.VISIBLE);
                txtCountNotify.setText("99+");
            } else if (userData.getCount().getNotification() > 0) {
                txtCountNotify.setVisibility(View.VISIBLE);
                txtCountNotify.setText(String.valueOf(userData.getCount().getNotification()));
            } else {
                txtCountNotify.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Sets all four tab icons and both badge backgrounds to the inactive style, then highlights
     * only the given item. A view that is not one of the four tabs leaves every tab inactive but
     * is still stored as selected.
     */
    private void resetMenuItems(View item) {
        ((ImageView) findViewById(R.id.iv_menu_user)).setImageResource(R.drawable.ic_bottom_menu_main_disable);
        ((ImageView) findViewById(R.id.iv_menu_message)).setImageResource(R.drawable.ic_bottom_menu_message_disable);
        ((ImageView) findViewById(R.id.iv_menu_notify)).setImageResource(R.drawable.ic_bottom_menu_notify_disable);
        ((ImageView) findViewById(R.id.iv_menu_menu)).setImageResource(R.drawable.ic_bottom_menu_menu_disable);
        txtCountMessage.setBackgroundResource(R.drawable.circle_user_item);
        txtCountNotify.setBackgroundResource(R.drawable.circle_user_item);

        if (item == menuItemUser)
            ((ImageView) findViewById(R.id.iv_menu_user)).setImageResource(R.drawable.ic_bottom_menu_main_active);
        else if (item == menuItemMessage) {
            txtCountMessage.setBackgroundResource(R.drawable.circle_user_item_selected);
            ((ImageView) findViewById(R.id.iv_menu_message)).setImageResource(R.drawable.ic_bottom_menu_message_active);
        } else if (item == menuItemNotify) {
            txtCountNotify.setBackgroundResource(R.drawable.circle_user_item_selected);
            ((ImageView) findViewById(R.id.iv_menu_notify)).setImageResource(R.drawable.ic_bottom_menu_notify_active);
        } else if (item == menuItemMenu)
            ((ImageView) findViewById(R.id.iv_menu_menu)).setImageResource(R.drawable.ic_bottom_menu_menu_active);
        selectedMenuItem = item;
    }

    /**
     * Replaces everything in content_frame instead of hiding and showing, unlike the tab path in
     * openFragment(String, Bundle).
     */
    public void openFragment(android.app.Fragment fragment) {
        if (fragment == null)
            return;
        try {
            android.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment)
                    .setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_fade_out, R.anim.fragment_fade_in, R.anim.fragment_slide_out).commit();
        } catch (Exception e) {

            System.out.println("e = " + e);
        }
    }

    public void openFragment(android.app.Fragment fragment, Bundle data) {
        if (fragment == null) return;

        try {
            // Arguments are attached before the fragment is committed.
            fragment.setArguments(data);
            android.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment)
                    .setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_fade_out, R.anim.fragment_fade_in, R.anim.fragment_slide_out).commit();
        } catch (Exception e) {

            System.out.println("e = " + e);
        }
    }

    public void openFragment(String itemName) {
        openFragment(itemName, null);
    }

    /**
     * One instance per tab. It is added with the tab name as its tag on first use, and reloadPage
     * is called on later visits. An unknown name leaves fragment null, so the transaction is never
     * committed and nothing changes.
     */
    public void openFragment(String itemName, Bundle data) {

        android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        BaseFragment fragment = null;

        if (itemName.equals("home")) {
            // The list reads search data only when its view is made, so a search gets a new list.
            if (nUserListFragment == null || data != null) {
                if (nUserListFragment != null) transaction.remove(nUserListFragment);
                nUserListFragment = new NUserListFragment();
                transaction.add(R.id.content_frame, nUserListFragment, itemName);
            } else {
                nUserListFragment.reloadPage();
            }
            fragment = nUserListFragment;
        }
        else if (itemName.equals("message")) {
            if (nMessageFragment == null) {
                nMessageFragment = new NMessageFragment();
                transaction.add(R.id.content_frame, nMessageFragment, itemName);
            } else {
                nMessageFragment.reloadPage();
            }
            fragment = nMessageFragment;
        }
        else if (itemName.equals("notification")) {
            if (nNotificationFragment == null) {
                nNotificationFragment = new NNotificationFragment();
                transaction.add(R.id.content_frame, nNotificationFragment, itemName);
            } else {
                nNotificationFragment.reloadPage();
            }
            fragment = nNotificationFragment;
        }
        else if (itemName.equals("menu")) {
            if (nMenuFragment == null) {
                nMenuFragment = new NMenuFragment();
                transaction.add(R.id.content_frame, nMenuFragment, itemName);
            } else {
                nMenuFragment.reloadPage();
            }
            fragment = nMenuFragment;
        }
        if (fragment != null) {
            if (data != null) {
                fragment.setArguments(data);
            }

            // Hide runs before show in the same transaction, so reselecting the active tab still
            // ends with it visible.
            if (activeFragment != null)
                transaction.hide(activeFragment);
            transaction.show(fragment).commit();
            activeFragment = fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // From any other tab, back returns to the user list. On the user list it first closes an
        // open gift slider, and only then asks before finishing.
        if (selectedMenuItem != menuItemUser) {
            menuItemUser.performClick();
        }
        else {

            if((BaseFragment.instance instanceof NUserListFragment) && GiftSliderManager.isOpen){
                ((NUserListFragment)BaseFragment.instance).giftSliderManager.hide();
            } else{
                NDialog.show(getString(R.string.askIfYouWant), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
                    @Override
                    public void Invoke() {
                        finish();
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        System.out.println("AppControl.GetDeviceID() = " + AppControl.GetDeviceID());

        AnalyticsController.getInstance().sendActionToFirebase("main_screen");
        NMainActivity.instance = this;
        updateToolbarViews();
        RingToneManager.getInstance().closeRingtone();
        // The flag is cleared before the dialog is shown, so the message appears once per time the
        // flag is set.
        if (AppControl.isShowAfterRatePopup) {
            AppControl.isShowAfterRatePopup = false;
            NDialog.show(getString(R.string.message_after_rate_app), NDialog.DialogTypeMultiOptions.OK, null);
        }
        // A stored profile image path is uploaded only if the file still exists. The path is
        // cleared only on success, so a failed upload is retried on the next resume.
        if (!StringUtils.isEmpty(MyPreference.getInstance().getString(this, "user_profile_image_url")) && new File(MyPreference.getInstance().getString(this, "user_profile_image_url")).exists()) {
            String profileImagePath = MyPreference.getInstance().getString(this, "user_profile_image_url");
            URL url = null;
            try {
                url = new URL(NewServiceList.albumePhotoUpload + "/?platform=android&token=" + AppControl.Token + "&platformid=" + AppControl.GetDeviceID() + "&version=" + AppControl.VersionInfo);
            } catch (Exception e) {
                AppUtil.printError(e);
            }
            new Upload.UploadBuilder(this)
                    .filePath(profileImagePath)
                    .uploadUrl(url)
                    .addListener(new UploadListener() {
                        @Override
                        public void success() {
                            MyPreference.getInstance().setString(NMainActivity.this, "user_profile_image_url", "");
                        }

                        @Override
                        public void error(final String message) {
                            new Exception(message);
                        }
                    }).load();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 90 with RESULT_OK carries user list filters. Missing extras fall back to minage
        // 18, maxage 99, photo 3, and the user's saved gender preference.
        if (requestCode == 90) {
            if (resultCode == Activity.RESULT_OK) {


                String user_name = data.getStringExtra("user_name");
                int minAge = data.getIntExtra("minage", 18);
                int maxAge = data.getIntExtra("maxage", 99);
                int photo = data.getIntExtra("photo", 3);
                String country_code = data.getStringExtra("country_code");
                int gender = data.getIntExtra("gender", NUserData.getInstance().getInfo().getGenderPref());

                Bundle bundle = new Bundle();
                bundle.putString("user_name", user_name);
                bundle.putInt("minage", minAge);
                bundle.putInt("maxage", maxAge);
                bundle.putInt("gender", gender);
                bundle.putInt("photo", photo);
                bundle.putString("country_code", country_code);
                // The filters reach the user list fragment as its arguments, and the user tab is
                // shown.
                goToUserList(bundle);

            }
        } else if (nUserListFragment != null) {
            // The list opens profiles through this activity, so their results arrive here.
            nUserListFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Always returns null.
     */
    public NativeBannerAd getNativeBannerAd() {
        return null;
    }

    //endregion
}
