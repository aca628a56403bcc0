/*
 * Shows another user's profile, looked up by the "userID" intent extra. onCreate hides the content
 * and requests the profile. The reply fills the fields, and updateViews then draws the text,
 * interests, zodiac and action icons from them. The like, favorite, notify-me and block actions
 * send their request without waiting for the reply, flip a local flag at once and redraw. Leaving
 * goes through onFinished, which returns any changed flags to the caller and, on a shared
 * back-press counter, may show an ad before finishing.
 */
package go.dev.newui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.squareup.picasso.Picasso;

import go.dev.matchandtalk.R;
import go.dev.newui.adapters.NInterestAdapter;
import go.dev.newui.db.DBModel;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.GiftSliderManager;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.RingToneManager;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;
import alsarex.utility.AppControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives taps for its own buttons and the notify-me checkbox, and registers itself as the
 * slider's click and page listener. Each profile action flips its flag first and then calls
 * updateViews, so the icons follow the flags rather than the server's answer.
 */
public class NProfileActivity extends BaseActivity implements View.OnClickListener, BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

    private Toolbar toolbar;
    private ImageButton btnBack;
    /**
     * Bottom menu holding the complaint and block entries; it is fetched and refilled in onResume,
     * so the block button relies on onResume having run.
     */
    private NDialogBottom nDialog;

    /**
     * Set only by setFavorite, addLike and setNotifyMe. onFinished returns a result intent only
     * when this is true, and blocking does not set it.
     */
    private boolean isFavorite;
    private boolean isLiked;
    private boolean isMessageOpen;
    private boolean isChangeData;
    private boolean isBlocked;
    private boolean isNotifyMe;

    private String userID;
    private String id;
    private String user_name;
    private String age;
    private String photo;
    private int photoCount;

    private String location;
    private String aboutMe;

    /**
     * liveStatus is the video status, replaced by the voice status when video is offline.
     * cameraStatus is always the raw video status.
     */
    private NUser.LiveStatus liveStatus;
    private NUser.LiveStatus cameraStatus;

    private SliderLayout sliderLayout;

    private TextView txtName;
    private TextView txtAboutMe;
    private TextView txtStatus;
    private TextView txtZodiacName;

    private GridView gridViewInterest;

    private ImageButton btnLike;
    private ImageButton btnMessage;
    private ImageButton btnCamera;
    private ImageButton btnFavorite;
    private ImageButton btnGift;
    private ImageView imgZodiacIcon;

    private LinearLayout layoutAreasOfInterest;
    private LinearLayout layoutAreaOfAbout;
    private LinearLayout layoutAreaOfZodiac;
    private LinearLayout layoutNotifyMe;
    private ImageButton btnBlock;
    protected boolean closeActivity = false;

    private CheckBox checkNotifyMe;

    private TextView txtPendingAlbum;
    private TextView txtPendingContent;

    private List<String> pendingList;
    RelativeLayout layoutPictures;

    LinearLayout adViewHolder;
    LinearLayout adOverlay;

    /**
     * Passed to callToUser for a video call; its id, name and photo stay empty until the profile
     * reply arrives.
     */
    private NUser nUser;
    private ScrollView scrollView;
    private NUserData nUserData;
    /**
     * Stays null until a reply has been parsed as far as the interests; updateViews uses this to
     * tell whether profile data exists.
     */
    private List<DBModel.Interest> interestList;
    private DBModel.Zodiac zodiac;
    /**
     * True when the shown user is the logged-in user; updateViews then hides the social actions
     * and disables messaging and calling.
     */
    private boolean isMyProfile;
    private GiftSliderManager giftSliderManager;

    /**
     * Binds the views and hides the content and every optional section, which updateViews reveals
     * later. It then validates the target id, starts the profile request, sets up the banner ad
     * and sizes the picture area.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nprofile);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        sliderLayout = findViewById(R.id.slider);
        // Keeps the photo slider from auto-advancing; onStop stops it again.
        sliderLayout.stopAutoCycle();
        giftSliderManager = new GiftSliderManager(findViewById(R.id.root));
        scrollView = findViewById(R.id.scrollView);
        // The scroll content stays hidden until updateViews runs with loaded data, so a failed
        // parse leaves the screen empty.
        scrollView.setVisibility(View.GONE);
        checkNotifyMe = findViewById(R.id.checkNotifyMe);
        checkNotifyMe.setOnClickListener(this);

        txtPendingAlbum = findViewById(R.id.txtPendingAlbum);
        txtPendingAlbum.setVisibility(View.GONE);
        txtPendingContent = findViewById(R.id.txtPendingContent);
        txtPendingContent.setVisibility(View.GONE);

        txtStatus = findViewById(R.id.txtStatus);
        txtName = findViewById(R.id.txtHeader);
        txtAboutMe = findViewById(R.id.txtAboutMe);
        txtZodiacName = findViewById(R.id.txtZodiacName);

        btnGift = findViewById(R.id.btnGift);
        btnGift.setOnClickListener(this);

        btnFavorite = findViewById(R.id.btnFavorite);
        btnFavorite.setOnClickListener(this);

        btnLike = findViewById(R.id.btnLike);
        btnLike.setOnClickListener(this);

        btnMessage = findViewById(R.id.btnMessage);
        btnMessage.setOnClickListener(this);

        btnCamera = findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(this);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        imgZodiacIcon=findViewById(R.id.imgZodiacIcon);

        btnBlock = findViewById(R.id.btnBlock);
        btnBlock.setOnClickListener(this);

        gridViewInterest = findViewById(R.id.gridViewInterest);

        layoutAreasOfInterest = findViewById(R.id.layoutAreasOfInterest);
        layoutAreasOfInterest.setVisibility(View.GONE);

        layoutAreaOfAbout = findViewById(R.id.layoutAreaOfAbout);
        layoutAreaOfAbout.setVisibility(View.GONE);

        layoutAreaOfZodiac = findViewById(R.id.layoutAreaOfZodiac);
        layoutAreaOfZodiac.setVisibility(View.GONE);

        layoutNotifyMe = findViewById(R.id.layoutNotifyMe);
        layoutNotifyMe.setVisibility(View.GONE);

        layoutPictures = findViewById(R.id.layout_pictures);
        sliderLayout.setCustomIndicator(findViewById(R.id.pagerIndicator));
        isChangeData = false;
        userID = getIntent().getStringExtra("userID");
        nUser = new NUser();
        nUserData = NUserData.getInstance();
        // A null or empty id ends the screen before any request is made or the ad is set up.
        if (StringUtils.isEmpty(userID)) {
            finish();
            return;
        }

        isMyProfile = userID.equals(NUserData.getInstance().getInfo().getId());

        // This first call runs before any data exists, so it only sets button visibility and then
        // returns early.
        updateViews();
        makeRequest();

        adViewHolder = findViewById(R.id.adViewHolder);
        adOverlay = findViewById(R.id.adOverlay);

        // The ad unit id starts from the string resource and is replaced by the "auid" entry of
        // the "user_info" ad unit when that entry exists.
        final String[] ADMOB_AD_UNIT_ID = {BaseActivity.instance.getResources().getString(R.string.ADMOB_PROFILE_ID)};
        AdSize adSize = AdSize.BANNER;

        JSONObject unitInfo = NUserData.getInstance().getAdvertisement().getUnitInfo("user_info");
        if (unitInfo.has("auid")) {
            try {
                ADMOB_AD_UNIT_ID[0] = unitInfo.getString("auid");
                // Only the "mrec" type switches to a medium rectangle. If "type" is missing, the
                // JSONException comes after the id was already replaced, so the new id is used
                // with the banner size.
                if (unitInfo.getString("type").equals("mrec"))
                    adSize = AdSize.MEDIUM_RECTANGLE;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

// Place the ad view in the view group
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adViewHolder.getLayoutParams();
        // The holder is sized to the ad format in dp: 320×50 for a banner and 300×250 for a medium
        // rectangle.
        params.width = AppUtil.dpToPx(adSize == AdSize.BANNER ? 320 : 300);
        params.height = AppUtil.dpToPx(adSize == AdSize.BANNER ? 50 : 250);
        adViewHolder.setLayoutParams(params);

        final AdView adView = new AdView(this);
        adView.setAdSize(adSize);
        adView.setAdUnitId(ADMOB_AD_UNIT_ID[0]);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The ad view is attached only once an ad has loaded, and the overlay covering the
                // empty slot is then hidden.
                adViewHolder.addView(adView);
                adOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });
        // The load is requested only while the holder has no child, so an ad view already attached
        // is not loaded again.
        if (adViewHolder.getChildCount() < 1) {
            adView.loadAd(new AdRequest.Builder().build());
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        // The picture area takes half of the screen height in pixels, for example 1200 px on a
        // 2400 px display. The action-button layer is given the same height so it lines up with
        // the photos.
        float halfHeight = ((float) height * 0.5f);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutPictures.getLayoutParams();
        layoutParams.height = (int) halfHeight;
        FrameLayout.LayoutParams buttonsLayoutParams = (FrameLayout.LayoutParams) findViewById(R.id.layout_actions).getLayoutParams();
        buttonsLayoutParams.height = layoutParams.height;
    }

    @Override
    public void onClick(View v) {
        // Each branch compares the view by identity against the stored fields. The message tap
        // does nothing while chat is closed, and the block tap opens the bottom menu built in
        // onResume.
        if (v == btnLike) {
            addLike();
        } else if (v == btnMessage) {
            if (isMessageOpen) {
                NMessageSession session = new NMessageSession();
                session.userID = userID;
                session.userName = user_name;
                session.photoUrl = photo;
                Bundle bundle = new Bundle();
                bundle.putSerializable("message_session", session);
                // The session carries the user's id, name and photo URL and is passed as a
                // serializable under "message_session".
                BaseActivity.instance.startActivity(NMessageActivity.class, bundle);
            }
        } else if (v == btnFavorite) {
            setFavorite();
        } else if (v == btnBack) {
            onFinished();
        } else if (v == btnBlock) {
            nDialog.show(this);
        } else if (v == checkNotifyMe) {
            setNotifyMe();
        } else if (v == btnCamera) {
            // Calls with nUser as filled by the profile reply; before that reply its fields are
            // empty.
            callToUser(nUser, "video");
        } else if (v == btnGift) {
            giftSliderManager.show(userID);
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {

    }

    /**
     * Sends the target id and handles the reply in the callback. There it first hands the whole
     * reply to NUserData, then parses "userInfo" into the fields, redraws, builds the slider and
     * sets the status badge. Any JSONException stops the parse at that point, and the steps after
     * it are skipped.
     */
    private void makeRequest() {
        Map<String, String> request = new HashMap<>();
        request.put("id", userID);
        UserProcess.getUserInfoById(request, object -> {
            nUserData.loadUserInfo(object);
            HashMap<String, String> url_maps = new HashMap<String, String>();
            try {
                JSONObject userInfo = object.getJSONObject("userInfo");
                // A reply without a user id shows a not-found dialog that finishes the screen.
                // Returning here also skips the scroll reset below.
                if (userInfo.isNull("id")) {
                    NDialog.show(getString(R.string.user_not_found), NDialog.DialogTypeMultiOptions.OK, new CallBack() {
                        @Override
                        public void Invoke() {
                            finish();
                        }
                    });
                    return;
                }
                id = userInfo.getString("id");
                aboutMe = userInfo.getString("content");
                age = userInfo.getString("age");
                photo = userInfo.getString("photo");
                user_name = userInfo.getString("user_name");
                location = userInfo.getString("location");
                photoCount = userInfo.getInt("photo_count");
                // Flags arrive as strings, and only the exact value "1" counts as true.
                isBlocked = userInfo.getString("is_blocked").equals("1");
                isFavorite = userInfo.getString("is_friend").equals("1");
                isLiked = userInfo.getString("is_liked").equals("1");
                isNotifyMe = userInfo.getString("is_available_notification").equals("1");
                liveStatus = NUser.LiveStatus.getLiveStatus(userInfo.getInt("video_status"));


                nUser.id = id;
                nUser.name = user_name;
                nUser.photoUrl = photo;

                // Traced: when video_status maps to offline and voice_status maps to busy,
                // liveStatus becomes busy while cameraStatus stays offline.
                if(liveStatus == NUser.LiveStatus.offline){
                    liveStatus = NUser.LiveStatus.getLiveStatus(userInfo.getInt("voice_status"));
                }

                cameraStatus = NUser.LiveStatus.getLiveStatus(userInfo.getInt("video_status"));

                isMessageOpen = userInfo.getString("chat_status").equals("1");

                // The page indicator is shown only when the server reports more than one photo.
                sliderLayout.getPagerIndicator().setVisibility(photoCount > 1 ? View.VISIBLE : View.GONE);
                JSONObject innerObject = object.getJSONObject("userInfo");
                // interestList is assigned at this point, so a parse error before this line leaves
                // it null, and updateViews then keeps the content hidden.
                interestList = new ArrayList<>();
                JSONArray interestArray = innerObject.getJSONArray("interests");
                for (int i = 0; i < interestArray.length(); i++) {
                    // At most 10 interests are kept: indexes 0 to 9 are added and the loop stops
                    // at index 10.
                    if (i >= 10) {
                        break;
                    }
                    JSONObject interestObject = interestArray.getJSONObject(i);
                    String id = interestObject.getString("id").trim();
                    String name = interestObject.getString("name").trim();
                    interestList.add(new DBModel.Interest(id, name));
                }

                // optJSONObject gives null when "zodiac" is missing, which leaves zodiac null and
                // the zodiac section hidden.
                JSONObject zodiacObject=innerObject.optJSONObject("zodiac");
                if (zodiacObject!=null){
                    String id=zodiacObject.getString("id");
                    String name=zodiacObject.getString("name");
                    zodiac=new DBModel.Zodiac(id,name);
                }


                // "pendingTypes" is read with getJSONArray, so a reply without it throws before
                // updateViews and nothing is drawn.
                JSONArray typesArray = userInfo.getJSONArray("pendingTypes");
                pendingList = new ArrayList<>();
                for (int i = 0; i < typesArray.length(); i++) {
                    pendingList.add(typesArray.getString(i));
                }
                // Redraws with the parsed fields before the slider is filled.
                updateViews();
                // A non-null "album" array adds one slider page per URL, in order. Otherwise a
                // single page shows the profile photo. Each page's bundle stores its index under
                // "extra".
                if (!innerObject.isNull("album")) {
                    JSONArray array = innerObject.getJSONArray("album");
                    for (int i = 0; i < array.length(); i++) {
                        url_maps.put(String.valueOf(i), array.getString(i));
                        DefaultSliderView textSliderView = new DefaultSliderView(NProfileActivity.this);
                        textSliderView
                                .image(array.getString(i))
                                .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                                .setOnSliderClickListener(this);
                        //add your extra information
                        textSliderView.bundle(new Bundle());
                        // The slider's own Picasso lookup is Picasso.with, which the app's Picasso lacks.
                        textSliderView.setPicasso(Picasso.get());
                        textSliderView.getBundle().putString("extra", String.valueOf(i));
                        sliderLayout.addSlider(textSliderView);
                    }
                } else {
                    url_maps.put(String.valueOf(0), photo);
                    DefaultSliderView textSliderView = new DefaultSliderView(NProfileActivity.this);
                    textSliderView
                            .image(photo)
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                            .setOnSliderClickListener(this);
                    //add your extra information
                    textSliderView.bundle(new Bundle());
                    textSliderView.setPicasso(Picasso.get());
                    textSliderView.getBundle().putString("extra", String.valueOf(0));
                    sliderLayout.addSlider(textSliderView);
                }
                sliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
                sliderLayout.setCustomAnimation(new DescriptionAnimation());
                sliderLayout.addOnPageChangeListener(this);
                sliderLayout.setCurrentPosition(0);
                // The badge follows the combined liveStatus. The offline and other branches
                // overwrite the camera icon that updateViews set from cameraStatus, so with video
                // offline and voice busy the busy video icon is shown.
                if (liveStatus == NUser.LiveStatus.online) {
                    txtStatus.setText(R.string.live_status_online);
                    txtStatus.setBackgroundResource(R.drawable.user_status_online);
                    Drawable img = BaseActivity.instance.getResources().getDrawable(R.drawable.ic_user_status_point_online);
                    txtStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);
                } else if (liveStatus == NUser.LiveStatus.offline) {
                    btnCamera.setImageResource(R.drawable.ic_video_call_offline);
                    txtStatus.setText(R.string.live_status_offline);
                    txtStatus.setBackgroundResource(R.drawable.user_status_offline);
                    Drawable img = BaseActivity.instance.getResources().getDrawable(R.drawable.ic_user_status_point_offline);
                    txtStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);
                } else {
                    btnCamera.setImageResource(R.drawable.ic_video_call_busy);
                    txtStatus.setText(R.string.live_status_busy);
                    txtStatus.setBackgroundResource(R.drawable.user_status_busy);
                    Drawable img = BaseActivity.instance.getResources().getDrawable(R.drawable.ic_user_status_point_busy);
                    txtStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);
                }
            } catch (JSONException e) {
                AppUtil.printError(e);
            }
            // With a delay of 0, the scroll to the top is posted to the looper of the thread
            // running this callback. It therefore runs after the current message has finished,
            // once the new content has been added.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            }, 0);
        });
    }

    /**
     * Draws the screen from the fields and is safe to call before any data exists. Action
     * visibility and the pending markers are set on every call; everything after the null check
     * needs a parsed reply.
     */
    private void updateViews() {
        if (isMyProfile) {
            btnBlock.setVisibility(View.GONE);
            btnFavorite.setVisibility(View.GONE);
            btnGift.setVisibility(View.GONE);
            btnLike.setVisibility(View.GONE);
            btnMessage.setEnabled(false);
            btnCamera.setEnabled(false);
        } else {
            btnBlock.setVisibility(View.VISIBLE);
            btnFavorite.setVisibility(View.VISIBLE);
            btnGift.setVisibility(View.VISIBLE);
            btnLike.setVisibility(View.VISIBLE);
        }
        // Pending markers are only ever made visible here; "album" reveals the album note and
        // "description" the about-me note.
        if (pendingList != null) {
            for (String pending : pendingList) {
                if (pending.equals("album")) {
                    txtPendingAlbum.setVisibility(View.VISIBLE);
                }
                if (pending.equals("description")) {
                    txtPendingContent.setVisibility(View.VISIBLE);
                }
            }
        }
        // Profile data has not been loaded yet
        if (interestList == null)
            return;
        // Name and age are joined as shown: user_name "demo" and age "25" give "demo, 25".
        txtName.setText(user_name + ", " + age);
        // org.json returns the text "null" for a JSON null, so that text is treated the same as an
        // empty about-me and the section stays hidden.
        if (!StringUtils.isEmpty(aboutMe) && !aboutMe.equals("null")) {
            txtAboutMe.setText(aboutMe);
            layoutAreaOfAbout.setVisibility(View.VISIBLE);
        }
        btnFavorite.setImageResource(isFavorite ? R.mipmap.ic_list_fav_active : R.mipmap.ic_list_fav_empty);
        btnLike.setImageResource(isLiked ? R.drawable.ic_profile_like_full : R.drawable.ic_profile_like_empty);
        scrollView.setVisibility(View.VISIBLE);
        checkNotifyMe.setChecked(isNotifyMe);
        if (isMessageOpen) {
            btnMessage.setImageResource(R.drawable.ic_message);
        } else {
            btnMessage.setImageResource(R.drawable.ic_message_offline);
        }
        if (cameraStatus == NUser.LiveStatus.online) {
            btnCamera.setImageResource(R.drawable.ic_video_call);
        } else if (cameraStatus == NUser.LiveStatus.offline) {
            btnCamera.setImageResource(R.drawable.ic_video_call_offline);
        } else {
            btnCamera.setImageResource(R.drawable.ic_video_call_busy);
        }
        // The notify-me option is offered only for another user whose combined status is offline.
        if (liveStatus == NUser.LiveStatus.offline && !isMyProfile) {
            layoutNotifyMe.setVisibility(View.VISIBLE);
        }
        gridViewInterest.setAdapter(new NInterestAdapter(this, R.layout.row_item_user_detail, interestList));
        // More than 5 interests fixes the grid at 200dp high. For 5 or fewer the grid keeps its
        // layout height, and with 0 the section stays hidden.
        if (interestList.size() > 5) {
            LinearLayout.LayoutParams listProfileLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(200));
            gridViewInterest.setLayoutParams(listProfileLayoutParams);
        }
        if (interestList.size() > 0) {
            layoutAreasOfInterest.setVisibility(View.VISIBLE);
        }
        if (zodiac!=null){
            txtZodiacName.setText(zodiac.name);
            layoutAreaOfZodiac.setVisibility(View.VISIBLE);
            // The icon is looked up by name from the zodiac id; for example id "3" looks for a
            // drawable named "zodiac_3".
            imgZodiacIcon.setImageResource(AppUtil.getDrawableByName(this,"zodiac_"+zodiac.id));
        }
        // Runs onResume again so the bottom menu is rebuilt from the current isBlocked.
        onResume();
    }

    /**
     * Toggles the favorite flag at once and sends the matching request with no callback, so a
     * failed request still leaves the new state on screen. Only adding a favorite shows a toast.
     */
    private void setFavorite() {
        Map<String, String> request = new HashMap<>();
        request.put("id", userID);
        if (isFavorite) {
            UserProcess.removeFavorite(request, null);
            isFavorite = false;
        } else {
            UserProcess.addFavorite(request, null);
            isFavorite = true;
            toast(String.format(getString(R.string.profile_add_favorite_message), user_name));
        }
        isChangeData = true;
        updateViews();
    }

    /**
     * Toggles the block flag and sends the add or remove request with no result handling. It does
     * not set isChangeData, so blocking alone does not produce a result intent.
     */
    private void setBlock() {
        Map<String, String> request = new HashMap<>();
        request.put("id", userID);
        if (isBlocked) {
            UserProcess.removeBlock(request, null);
            isBlocked = false;
        } else {
            UserProcess.addBlock(request, null);
            isBlocked = true;
        }
        updateViews();
    }

    /**
     * Toggles the notify-me flag right away, sends the request, and prints the reply when it
     * arrives. The toast reflects the new local state, not the server's answer.
     */
    private void setNotifyMe() {
        Map<String, String> request = new HashMap<>();
        request.put("id", userID);
        if (isNotifyMe) {
            UserProcess.removeNotifyMe(request, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject arg) {
                    System.out.println("arg = " + arg);
                }
            });
            isNotifyMe = false;
            toast(getString(R.string.profile_cancel_notify_message));
        } else {
            UserProcess.addNotifyMe(request, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject arg) {
                    System.out.println("arg = " + arg);
                }
            });
            isNotifyMe = true;
            toast(getString(R.string.profile_add_notify_message));
        }
        isChangeData = true;
        updateViews();
    }

    /**
     * Liking only goes one way: the request is sent and isChangeData set only when the user is not
     * already liked. Later taps just redraw.
     */
    private void addLike() {
        Map<String, String> request = new HashMap<>();
        request.put("id", userID);
        if (!isLiked) {
            UserProcess.addLike(request, null);
            isChangeData = true;
        }
        isLiked = true;
        updateViews();
    }

    /**
     * Sets the activity result first, then decides whether to finish directly or to show an ad
     * first. The ad is skipped when the finance data disables ads or the "userinfo_back" unit is
     * missing or has "show" false.
     */
    private void onFinished() {
        if (isChangeData) {
            // The caller receives the user id and the final like, favorite and notify-me flags
            // only when something changed; otherwise the result is RESULT_CANCELED.
            Intent intent = new Intent();
            intent.putExtra("userID", userID);
            intent.putExtra("isLiked", isLiked);
            intent.putExtra("isFavorite", isFavorite);
            intent.putExtra("isNotifyMe", isNotifyMe);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        if (!NUserData.getInstance().getFinance().isShowAd()) {
            finish();
            return;
        }
        JSONObject unitInfo = NUserData.getInstance().getAdvertisement().getUnitInfo("userinfo_back");
        boolean show = false;
        if (unitInfo.has("show")) {
            try {
                show = unitInfo.getBoolean("show");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!show) {
            finish();
            return;
        }

        // Show an ad only after the configured number of back presses
        int limit = 3;
        try {
            if (unitInfo.has("limit")) {
                limit = unitInfo.getInt("limit");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The counter is a static field on AppControl, so it is shared across every profile
        // screen. With limit 3, the first three qualifying exits find counts 0, 1 and 2, increment
        // it and finish. The fourth finds 3, resets it to 0 and shows an ad.
        int count = AppControl.userInfoBackCount;
        if (count < limit) {
            AppControl.userInfoBackCount++;
            finish();
        } else {
            AppControl.userInfoBackCount = 0;
            // The latest user info is reloaded into NUserData before the ad is shown, and the
            // screen finishes only in the ad's completion callback.
            UserProcess.getLatestInfo(object -> {
                NUserData.getInstance().loadUserInfo(object);
                showAd(new CallBack() {
                    @Override
                    public void Invoke() {
                        finish();
                    }
                });
            });
        }
    }

    /**
     * The system back key takes the same path as the toolbar back button, so the result and the ad
     * counter are handled the same way.
     */
    @Override
    public void onBackPressed() {
        onFinished();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onStop() {
        sliderLayout.stopAutoCycle();
        super.onStop();
    }

    /**
     * Called by the system and also directly by updateViews and the menu handler. Each run stops
     * any ringtone, logs the screen event and refills the shared bottom menu with three entries:
     * complaint, block or unblock by isBlocked, and cancel.
     */
    @Override
    protected void onResume() {
        RingToneManager.getInstance().closeRingtone();
        nDialog = NDialogBottom.getInstance();
        AnalyticsController.getInstance().sendActionToFirebase("profile_screen");
        String[] list = new String[3];
        list[0] = getString(R.string.profile_complain);
        list[1] = (isBlocked ? getString(R.string.profile_remove_blocking) : getString(R.string.profile_blocking));
        list[2] = getString(R.string.cancel);
        nDialog.addList(list);
        nDialog.addOnClickItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row id picks the action. 0 sends a contact message whose comment names the
                // reported user id and toasts only when the reply's "result" is true. 1 toggles
                // the block, and any other row only refreshes.
                if (l == 0) {
                    Map<String, String> data = new HashMap<>();
                    data.put("title", user_name);
                    data.put("email", "support@mail.example");
                    data.put("phone", "5550100000");
                    data.put("comment", "reported user: " + userID);
                    UserProcess.contact(data, new CallBackWithArgument<JSONObject>() {
                        @Override
                        public void Invoke(JSONObject arg) {
                            try {
                                if (arg.getBoolean("result")) {
                                    toast(getString(R.string.help_send_success));
                                }
                            } catch (JSONException e) {
                                AppUtil.printError(e);
                            }
                        }
                    });
                } else if (l == 1) {
                    setBlock();
                }
                // Rebuilds the menu after any choice, so after a block the second entry reads as
                // the unblock option.
                onResume();
            }
        });
        super.onResume();
    }
}
