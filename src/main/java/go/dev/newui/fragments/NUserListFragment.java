/*
 * Shows a paged, single-column list of users fetched from the server, with per-row like, favorite,
 * notify-me, gift and profile actions, a credit counter, a live-mode entry, a filter dialog and a
 * one-time top banner ad. onCreateView builds the views and the row callbacks, reads the filter
 * list from NUserData to find the server's default filter, restores the saved filter keys, then
 * either runs a search from the fragment arguments or loads the first page. makeRequest sends
 * subKey, sorterKey and the page number to ListProcess.userList and appends the parsed users to
 * userList, the same list the adapter renders. currentPageNumber and totalPageCount gate paging,
 * and a refresh resets the page and clears the list. The list header text is typed in and erased
 * two characters at a time, so every headerName is padded to an even length before it is animated.
 */
package go.dev.newui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.NCompleteActivity;
import go.dev.newui.NGeneralWebViewActivity;
import go.dev.newui.NLiveActivity;
import go.dev.newui.NLiveFakeActivity;
import go.dev.newui.NLoginActivity;
import go.dev.newui.NProfileActivity;
import go.dev.newui.NPurchaseActivity;
import go.dev.newui.NSearchActivity;
import go.dev.newui.adapters.FilterListAdapter;
import go.dev.newui.adapters.NUserListRecycleAdapter2;
import go.dev.newui.models.FilterListModel;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.GiftSliderManager;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.CallProcess;
import go.dev.newui.services.ConfigProcess;
import go.dev.newui.services.ListProcess;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.EndlessRecyclerOnScrollListener;
import go.dev.newui.utility.MyPreference;
import go.dev.newui.utility.OpenTokConfig;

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

public class NUserListFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Set in each onCreateView, so it points at the most recently created view of this fragment
     * and lets other code reach it.
     */
    public static NUserListFragment fragmentInstance;
    private SwipeRefreshLayout swipeContainer;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    public NUserListRecycleAdapter2 userListRecycleAdapter;
    /**
     * This same list object is handed to the adapter, so rows are added or changed here in place
     * and then announced with notifyDataSetChanged.
     */
    public List<NUser> userList;
    public GiftSliderManager giftSliderManager;
    private MyPreference myPreference;
    private TextView txtJeton;
    private Button btnFilter;
    private LinearLayout layoutGetCoin;
    private TextView txtEmptyData;
    private Dialog dialogFilter;

    private LinearLayout layoutListHeader;
    private String headerName=" ";
    private TextView txtListHeader;
    boolean isOpenListHeader;
    /**
     * Net number of favorites added minus removed through row buttons since the last refresh;
     * makeRequest resets it to zero when a refresh response arrives.
     */
    private int offsetCountFavorite;
    /**
     * Number of the next page to request, starting at 1; makeRequest increments it after each
     * parsed response.
     */
    private int currentPageNumber;
    /**
     * Page count from the last response, never below 1, so the first request always runs.
     */
    private int totalPageCount;


    private RadioGroup radioGroup;
    private RadioButton radioBtnCam;
    private RadioButton radioBtnMic;

    private List<FilterListModel> filterList;
    /**
     * Sent as "sorter" on every list request; the camera and microphone radio buttons overwrite it
     * without saving it to preferences.
     */
    private String sorterKey ="";
    private String subKey = "";
    private String filterId="";
    /**
     * When true, makeRequest adds the search criteria held in the src fields to each request.
     */
    private boolean isSearch;
    private boolean isSelectedFilter; //Filtreleme yapılınca header item göster

    Animation clockwise_rotation;
    Animation counter_clockwise_rotation=null;

    private static final int RETURN_FROM_PROFILE_ID = 1;



    private LinearLayout liveModeLayout;
    /**
     * Search criteria from the search arguments; they are only sent while isSearch is true.
     */
    String srcUsername;
    int srcMinage;
    int srcMaxage;
    int srcGender;
    int srcPhoto;
    String srcCountryId;

    /* Ad Container*/
    public RelativeLayout adContainer;
    public LinearLayout adViewHolder;
    public LinearLayout adOverlay;
    /**
     * Makes showTopAd run once per fragment instance, even when ads are turned off and the method
     * returns early.
     */
    private boolean onceAdRequested = false;

    /**
     * Starts as an empty object and is replaced by loadFilterList with the filter item whose
     * "default" flag is true.
     */
    public JSONObject defaultFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_list, container, false);
        fragmentInstance=this;
        defaultFilter = new JSONObject();

        txtListHeader=rootView.findViewById(R.id.txtListHeader);
        txtEmptyData = rootView.findViewById(R.id.txtEmptyData);
        txtEmptyData.setVisibility(View.GONE);
        txtJeton = rootView.findViewById(R.id.txtJeton);
        txtJeton.setVisibility(View.GONE);
        btnFilter = rootView.findViewById(R.id.btnFilter);
        btnFilter.setOnClickListener(this);
        swipeContainer = rootView.findViewById(R.id.swipeContainer);

        liveModeLayout = rootView.findViewById(R.id.liveModeLayout);
        // The live-mode entry is shown only when the user's status allows going live.
        liveModeLayout.setVisibility(NUserData.getInstance().getStatus().isCanLive()? View.VISIBLE : View.GONE);

        LinearLayout liveModeLayoutButton = rootView.findViewById(R.id.liveModeLayoutButton);
        liveModeLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An aid of "1" starts a real live session through CallProcess; any other value
                // only logs analytics and opens NLiveFakeActivity.
                if (NUserData.getInstance().getInfo().getAid().equals("1")) {
                    AnalyticsController.getInstance().sendActionToFirebase("live_mode");
                    CallProcess.liveMode(new CallBackWithArgument<JSONObject>() {
                        @Override
                        public void Invoke(JSONObject arg) {
                            System.out.println("arg = " + arg);
                            try {
                                JSONObject callInfo = arg.getJSONObject("callInfo");
                                // The value is not kept, but getString throws when "call_type" is
                                // missing, which skips the activity start below.
                                callInfo.getString("call_type");
                                System.out.println("MatchAndTalk : " + callInfo);

                                // The live id and caller role go into static OpenTokConfig fields,
                                // which are set before NLiveActivity starts.
                                OpenTokConfig.LIVE_ID = callInfo.getString("live_id");
                                OpenTokConfig.whoCall = OpenTokConfig.WhoCall.other;
                                BaseActivity.instance.startActivity(NLiveActivity.class);

                            } catch (JSONException e) {
                                AppUtil.printError(e);
                            }
                        }
                    });
                } else {
                    AnalyticsController.getInstance().sendActionToFirebase("live_mod_male_click");
                    AnalyticsController.getInstance().sendActionToFirebaseWithFirst("live_mod_male_first_click");
                    startActivity(NLiveFakeActivity.class);
                }


            }
        });

        Animation clockwise_rotation_infinity = AnimationUtils.loadAnimation(BaseActivity.instance, R.anim.clockwise_rotation_infinity);
        ImageView liveModeImage = rootView.findViewById(R.id.liveModeImage);
        liveModeImage.setAnimation(clockwise_rotation_infinity);

        layoutGetCoin = rootView.findViewById(R.id.layoutGetCoin);
        layoutGetCoin.setOnClickListener(this);

        layoutListHeader=rootView.findViewById(R.id.layoutListHeader);
        layoutListHeader.setOnClickListener(this);

        radioGroup = rootView.findViewById(R.id.radioGroup);

        radioBtnCam = rootView.findViewById(R.id.radioBtnCam);
        radioBtnCam.setOnCheckedChangeListener(this);
        radioBtnMic = rootView.findViewById(R.id.radioBtnMic);
        radioBtnMic.setOnCheckedChangeListener(this);



        recyclerView = rootView.findViewById(R.id.recycler_view);
        // A span count of 1 with every item spanning 1 gives one full-width column.
        layoutManager = new GridLayoutManager(BaseActivity.instance,1);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                return 1;
            }
        });
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(layoutManager);
        giftSliderManager = new GiftSliderManager(rootView.findViewById(R.id.root));
        // After a gift is sent, the credit counter is redrawn from NUserData.
        giftSliderManager.addOnSendGiftCallback(gift -> updateViews());

        userList = new ArrayList<>();
        filterList = new ArrayList<>();
        myPreference = MyPreference.getInstance();

        onClickUSerProfile = new CallBackWithArgument<String>() {
            @Override
            public void Invoke(String arg) {
                Intent profileIntent = new Intent(BaseActivity.instance, NProfileActivity.class);
                profileIntent.putExtra("userID", arg);
                // RETURN_FROM_PROFILE_ID lets onActivityResult recognise the profile result and
                // copy its like, favorite and notify-me flags back into the list.
                BaseActivity.instance.startActivityForResult(profileIntent, RETURN_FROM_PROFILE_ID);
            }
        };

        onClickToGift = new CallBackWithArgument<String>() {
            @Override
            public void Invoke(String arg) {
                giftSliderManager.show(arg);
            }
        };

        onLikeCallBack=new CallBackWithArgument<Integer>() {
            @Override
            public void Invoke(Integer arg) {

                // The index guard drops taps that refer to rows no longer in the list, for example
                // after a refresh cleared it. The row is marked liked locally at once, and the
                // server call passes no callback.
                if(arg<userList.size()){
                    userList.get(arg).isLike=true;
                    userListRecycleAdapter.notifyDataSetChanged();
                    Map<String, String> param = new HashMap<>();
                    param.put("id", userList.get(arg).id);
                    UserProcess.addLike(param, null);
                }
            }
        };

        onFavoriteCallBack=new CallBackWithArgument<Integer>() {
            @Override
            public void Invoke(Integer arg) {

                if(arg<userList.size()){

                    Map<String, String> param = new HashMap<>();
                    param.put("id", userList.get(arg).id);

                    // Toggles the favorite: a removal decrements offsetCountFavorite and an
                    // addition increments it and shows a toast with the user's name. Both branches
                    // update the row before the list is redrawn.
                    if(userList.get(arg).isFavorite) {
                        UserProcess.removeFavorite(param, null);
                        userList.get(arg).isFavorite=false;
                        offsetCountFavorite--;
                    }
                    else {
                        userList.get(arg).isFavorite=true;
                        UserProcess.addFavorite(param, null);
                        toast(String.format(getString(R.string.profile_add_favorite_message),userList.get(arg).name));
                        offsetCountFavorite++;
                    }
                    userListRecycleAdapter.notifyDataSetChanged();
                }
            }
        };

        onNotifyMeCallBack=new CallBackWithArgument<Integer>() {
            @Override
            public void Invoke(Integer arg) {

                if(arg<userList.size()){

                    Map<String, String> param = new HashMap<>();
                    param.put("id", userList.get(arg).id);

                    // Toggles notify-me for that user. The server replies are only printed, and
                    // the local flag and toast change at once without waiting for them.
                    if(userList.get(arg).isNotifyMe) {
                        UserProcess.removeNotifyMe(param, object -> System.out.println("arg = " + object));
                        userList.get(arg).isNotifyMe=false;
                        toast(getString(R.string.profile_cancel_notify_message));
                    } else {
                        UserProcess.addNotifyMe(param, object -> System.out.println("arg = " + object));
                        userList.get(arg).isNotifyMe=true;
                        toast(getString(R.string.profile_add_notify_message));
                    }
                    userListRecycleAdapter.notifyDataSetChanged();
                }
            }
        };

        // All five callbacks must already be assigned here, because the adapter receives their
        // current values.
        userListRecycleAdapter = new NUserListRecycleAdapter2(userList, onClickUSerProfile, onLikeCallBack,onFavoriteCallBack, onClickToGift,onNotifyMeCallBack);

        recyclerView.setAdapter(userListRecycleAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // clockwise_rotation plays when the header closes and counter_clockwise_rotation when it
        // opens.
        clockwise_rotation = AnimationUtils.loadAnimation(BaseActivity.instance, R.anim.clockwise_rotation);
        counter_clockwise_rotation = AnimationUtils.loadAnimation(BaseActivity.instance, R.anim.counter_clockwise_rotation);


        // Paging restarts at page 1 with one assumed page, and search and filter-selection modes
        // start off.
        offsetCountFavorite=0;
        currentPageNumber=1;
        totalPageCount=1;
        isSearch=false;
        isSelectedFilter=false;

        // Hard-coded fallbacks used when the server list has no default filter or that filter
        // lacks these keys.
        String defaultSub = "";
        String defaultSorter = "sortPopular";
        String defaultFilterID = "popular";

        // The filter list is loaded first: it sets defaultFilter from the server's default filter.
        loadFilterList();
        try {
            if(defaultFilter!=null&& defaultFilter.has("id")) defaultFilterID=defaultFilter.getString("id");
            if(defaultFilter!=null&& defaultFilter.has("sub")) defaultSub=defaultFilter.getString("sub");
            if(defaultFilter!=null&& defaultFilter.has("sorter")) defaultSorter=defaultFilter.getString("sorter");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each key is read with the default as fallback and the preference is then overwritten
        // with the default. The saved choice applies to this view only, and the next view starts
        // from the server default. For example, a saved sub of "friends" is used now, but the
        // preference is set back to defaultSub.
        filterId = myPreference.getString(BaseActivity.instance, "filter_key", defaultFilterID);
        myPreference.setString(BaseActivity.instance, "filter_key", defaultFilterID);
        subKey = myPreference.getString(BaseActivity.instance, "filter_sub", defaultSub);
        myPreference.setString(BaseActivity.instance, "filter_sub", defaultSub);
        sorterKey = myPreference.getString(BaseActivity.instance, "filter_sorter", defaultSorter);
        myPreference.setString(BaseActivity.instance, "filter_sorter", defaultSorter);
        setFilterSections(sorterKey);

        // Each load-more event asks for the next page. makeRequest stops once currentPageNumber
        // passes totalPageCount.
        EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                makeRequest(false);
            }
        };
        recyclerView.setOnScrollListener(endlessRecyclerOnScrollListener);

        Bundle arguments = this.getArguments();
        // Arguments mean the fragment was opened from a search. Missing ages default to 18 and 99,
        // photo to 3 and gender to the user's gender preference, and no plain first-page request
        // is made.
        if (arguments != null) {
            String searchUsername = arguments.getString("user_name");
            int minage = arguments.getInt("minage", 18);
            int maxage = arguments.getInt("maxage", 99);
            int photo = arguments.getInt("photo", 3);
            String countryCode = arguments.getString("country_code");
            int gender = arguments.getInt("gender", NUserData.getInstance().getInfo().getGenderPref());

            reloadPageBySearchData(searchUsername, minage, maxage, photo, gender, countryCode);
            if(StringUtils.isEmpty(searchUsername)) headerName=getString(R.string.userlist_filter_sort_popular);
            else headerName=getString(R.string.userlist_filter_search);
            // Padding to an even length lets the header animations, which step two characters at a
            // time, land exactly on the full text. For example, a 7-character label becomes 8.
            if(headerName.length()%2==1) headerName+=" ";
        } else {
            makeRequest(true);
        }


        swipeContainer.setColorSchemeResources(android.R.color.holo_red_light);
        swipeContainer.setOnRefreshListener(() -> {
            makeRequest(true);
        });

        // The rate popup opens once, when the adapter reports the user at the configured scroll
        // position. Its flag is then cleared so it does not open again.
        userListRecycleAdapter.addOnChangeUserListener(new NUserListRecycleAdapter2.OnChangeUserListener(){
            @Override
            public void onUserChanged(int position){
                if(NUserData.getInstance().getRatePopup().hasRatePopup() && position == NUserData.getInstance().getRatePopup().getScrollPos()) {
                    String url = NUserData.getInstance().getRatePopup().getPopupUrl();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    BaseActivity.instance.startActivity(NGeneralWebViewActivity.class,  bundle);
                    NUserData.getInstance().getRatePopup().setHasRatePopup(false);
                }

            }
        });

        adContainer = rootView.findViewById(R.id.adContainer);
        adViewHolder = rootView.findViewById(R.id.adViewHolder);
        adOverlay = rootView.findViewById(R.id.adOverlay);

        return rootView;
    }
    /**
     * Loads one banner into adViewHolder. The overlay stays visible until an ad loads, and the
     * holder is sized to the chosen ad size.
     */
    private void showTopAd() {
        if (onceAdRequested) return;
        else onceAdRequested = true;

        adOverlay.setVisibility(View.VISIBLE);
        // Defaults are the resource ad unit and a banner. Server unit info for "user_list" with an
        // "auid" replaces the unit, and its type "mrec" switches to a medium rectangle.
        String adUnit = BaseActivity.instance.getResources().getString(R.string.ADMOB_USER_LIST_ID);
        AdSize adSize = AdSize.BANNER;

        JSONObject unitinfo = NUserData.getInstance().getAdvertisement().getUnitInfo("user_list");
        boolean isShowAd = NUserData.getInstance().getFinance().isShowAd();
        adContainer.setVisibility(isShowAd ? View.VISIBLE : View.GONE);
        // With ads off, the container is hidden and no request is made. onceAdRequested is already
        // true, so later resumes skip this method too.
        if (!isShowAd) return;
        if (unitinfo.has("auid")) {
            try {
                adUnit = unitinfo.getString("auid");
                if (unitinfo.getString("type").equals("mrec")) {
                    adSize = AdSize.MEDIUM_RECTANGLE;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adViewHolder.getLayoutParams();
        // Sizes in dp: 320x50 for a banner and 300x250 for a medium rectangle, converted to
        // pixels.
        params.width = AppUtil.dpToPx(adSize == AdSize.BANNER ? 320 : 300);
        params.height = AppUtil.dpToPx(adSize == AdSize.BANNER ? 50 : 250);
        adViewHolder.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        adViewHolder.setLayoutParams(params);
        AdView adView = new AdView(getActivity());
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnit);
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
                // The AdView is added to the holder only after it loads, and the overlay is then
                // hidden.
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
        // An ad is requested only while the holder has no child, so an ad view already added is
        // not loaded again.
        if (adViewHolder.getChildCount() < 1)
            adView.loadAd(new AdRequest.Builder().build());
    }
    @Override
    public void onResume() {

        // On every resume the credit counter is redrawn and the header is typed in again before
        // the ad check runs.
        updateViews();
        openListHederWithAnimation();

        showTopAd();

        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // The filter button and the header both open the filter dialog and erase the header text.
        if (view == btnFilter || view == layoutListHeader) {
            openFilter();
            closeListHederWithAnimation();
        } else if (view == layoutGetCoin) {
            startActivity(NPurchaseActivity.class);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles the result from the profile screen. It copies the returned like, favorite and
        // notify-me flags onto the first list user with a matching id, and redraws the list even
        // if no id matched.
        if(requestCode==RETURN_FROM_PROFILE_ID && resultCode== Activity.RESULT_OK && data!=null){

            String resultUserID=data.getStringExtra("userID");
            boolean isLiked=data.getBooleanExtra("isLiked",false);
            boolean isFavorite=data.getBooleanExtra("isFavorite",false);
            boolean isNotifyMe=data.getBooleanExtra("isNotifyMe",false);

            for(NUser user:userList){
                if(user.id.equals(resultUserID)){

                    user.isLike=isLiked;
                    user.isFavorite=isFavorite;
                    user.isNotifyMe=isNotifyMe;
                    break;
                }
            }
            userListRecycleAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Rebuilds filterList from NUserData's filter array, picks defaultFilter and chooses
     * headerName from the saved "filter_key".
     */
    private void loadFilterList() {
        filterList.clear();
        NUserData.getInstance().getCount().getFriend();

        System.out.println("NUserData.getInstance().getFilters() = " + NUserData.getInstance().getFilters());

        JSONArray listSection = NUserData.getInstance().getFilters().getList();

        if(listSection!=null && listSection.length()>0){

            for(int i=0;i<listSection.length();i++){

                // Each item is parsed on its own, so an item missing any of the five keys is
                // skipped while the rest still load.
                try {
                    JSONObject listItem = listSection.getJSONObject(i);
                    String sub = listItem.getString("sub");
                    String title = listItem.getString("title");
                    String short_title = listItem.getString("short_title");
                    String sorter = listItem.getString("sorter");
                    String id = listItem.getString("id");

                    // When several items are flagged default, the last one parsed wins.
                    if (listItem.getBoolean("default"))
                        defaultFilter = listItem;


                    filterList.add(new FilterListModel(sub,title,short_title,sorter,id));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        System.out.println("filterList = " + filterList);

        // The header shows the short title of the filter whose id matches the saved key, or the
        // popular label when none matches or the list is empty.
        String filterId =  MyPreference.getInstance().getString(BaseActivity.instance, "filter_key", "sortPopular");
        headerName=getString(R.string.userlist_filter_sort_popular);
        for (FilterListModel filter:filterList) {
            if (filter.getId().equals(filterId)) {
                headerName = filter.getSortName();
                break;
            }
            headerName=getString(R.string.userlist_filter_sort_popular);
        }

        if(headerName.length()%2==1) headerName+=" ";
        // Opens the header once more and clears isSelectedFilter when a filter has just been
        // picked, and opens it again in any case.
        if(headerName.length()>0 && isSelectedFilter) {
            openListHederWithAnimation();
            isSelectedFilter=false;
        }
        openListHederWithAnimation();
    }

    /**
     * Fetches the message count, loads the reply into NUserData and redraws the credit counter on
     * the UI thread. The fetch is posted to the Handler of the calling thread.
     */
    public void requestForUpdateViews(){

        new Handler().post(() -> ConfigProcess.getMessageCount(object -> {
            NUserData.getInstance().loadUserInfo(object);
            BaseActivity.instance.runOnUiThread(() -> {
                updateViews();
            });
        }));
    }

    /**
     * Shows the credit held in NUserData's finance data, prefixed with "" so the int becomes text.
     */
    public void updateViews() {
        txtJeton.setVisibility(View.VISIBLE);
        txtJeton.setText("" + NUserData.getInstance().getFinance().getCredit());
    }
    /**
     * Shows the given text as the credit without reading or changing NUserData.
     */
    public void updateCreditView(String arg){
        txtJeton.setVisibility(View.VISIBLE);
        txtJeton.setText(arg);
    }

    @Override
    public void reloadPage() {
        makeRequest(true);
    }
    /**
     * Stores the search criteria, turns search mode on and reloads from page 1.
     */
    private void reloadPageBySearchData(String searchUsername, int minage, int maxage, int photo, int gender, String countryCode){

        this.srcUsername=searchUsername;
        this.srcMinage=minage;
        this.srcMaxage=maxage;
        this.srcGender=gender;
        this.srcPhoto=photo;
        this.srcCountryId=countryCode;
        this.isSearch=true;
        reloadPage();
    }
    //region init request
    private void makeRequest(final boolean refresh) {

        // Empty keys fall back to the saved preferences, with "sortPopular" and "" as last
        // defaults.
        if(StringUtils.isEmpty(sorterKey)) {
            sorterKey = myPreference.getString(BaseActivity.instance, "filter_sorter", "sortPopular");
            setFilterSections(sorterKey);
        }
        if(StringUtils.isEmpty(subKey))
            subKey= myPreference.getString(BaseActivity.instance, "filter_sub", "");


        if(refresh) currentPageNumber=1;
        // Stops paging past the last known page. For example, with pageCount 3, after page 3 loads
        // currentPageNumber is 4 and further load-more calls return here until a refresh.
        if(currentPageNumber>totalPageCount){
            return;
        }

        Map<String, String> param = new HashMap<>();
        param.put("sub", subKey);
        param.put("sorter", sorterKey);
        param.put("page", String.valueOf(currentPageNumber));
        param.put("limit", "40");
        // A username search sends only user_name. Otherwise the age range, gender, photo and
        // country are sent, and String.valueOf turns a null country code into the text "null".
        if(isSearch){
            if(!StringUtils.isEmpty(srcUsername)){
                param.put("user_name", srcUsername);
            } else {
                param.put("minage", String.valueOf(srcMinage));
                param.put("maxage", String.valueOf(srcMaxage));
                param.put("gender", String.valueOf(srcGender));
                param.put("photo", String.valueOf(srcPhoto));
                param.put("country_id", String.valueOf(srcCountryId));
            }
        }


        ListProcess.userList(param, refresh,new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject returnValue) {

                // The old rows stay visible until the refresh response arrives, and only then are
                // they cleared along with the favorite offset.
                if(refresh){
                    NUserData.getInstance().loadUserInfo(returnValue);
                    offsetCountFavorite=0;
                    userList.clear();
                }

                // With an incomplete profile, a non-empty token leads to NCompleteActivity and an
                // empty token to NLoginActivity. The list is still parsed afterwards.
                if(!NUserData.getInstance().getAuth().isProfileComplete()){
                    if(!StringUtils.isEmpty(AppControl.Token))
                        startActivity(NCompleteActivity.class);
                    else
                        startActivity(NLoginActivity.class);
                }

                try {

                    // A null or zero pageCount counts as 1, so at least one page is always
                    // allowed. For example, pageCount 0 gives totalPageCount 1.
                    totalPageCount = returnValue.isNull("pageCount") ? 1 : returnValue.getInt("pageCount") == 0 ? 1 : returnValue.getInt("pageCount");
                    System.out.printf("currentPage="+currentPageNumber+", pageCount="+totalPageCount);

                    JSONArray userArray = returnValue.getJSONArray("usersList");

                    // A missing key in any user throws JSONException and ends parsing. Users
                    // already added stay in the list, but currentPageNumber is not advanced.
                    for (int x = 0; x < userArray.length(); x++) {
                        JSONObject user = (JSONObject) userArray.get(x);
                        NUser nUser = new NUser();
                        nUser.id = user.getString("id");
                        nUser.name = user.getString("user_name");
                        nUser.location = user.getString("location");
                        nUser.photoUrl = user.getString("photo");
                        nUser.gender = user.getString("gender");
                        nUser.photoCount = user.getInt("photo_count");

                        // The combined live status comes from video_status, but if that maps to
                        // offline it uses voice_status instead. For example, video offline and
                        // voice online gives online.
                        nUser.liveStatus = NUser.LiveStatus.getLiveStatus(user.getInt("video_status"));
                        if (nUser.liveStatus == NUser.LiveStatus.offline) {
                            nUser.liveStatus = NUser.LiveStatus.getLiveStatus(user.getInt("voice_status"));
                        }
                        nUser.cameraStatus = NUser.LiveStatus.getLiveStatus(user.getInt("video_status"));
                        nUser.microphoneStatus = NUser.LiveStatus.getLiveStatus(user.getInt("voice_status"));

                        // These server flags arrive as strings, and only "1" counts as true.
                        nUser.isMessageOpen = user.getString("chat_status").equals("1");
                        nUser.age = user.getString("age");
                        nUser.isFavorite = user.getString("is_friend").equals("1");
                        nUser.isLike = user.getString("is_liked").equals("1");
                        nUser.isLike = user.getString("is_liked").equals("1");
                        nUser.isBlocked = user.getString("is_blocked").equals("1");
                        nUser.isNotifyMe = user.getString("is_available_notification").equals("1");

                        userList.add(nUser);
                    }
                    userListRecycleAdapter.notifyDataSetChanged();
                    currentPageNumber++;

                    // The empty message is shown only for an empty search result or an empty
                    // friends list. In any other empty case the message keeps its previous
                    // visibility.
                    if (userList.size() > 0)
                        txtEmptyData.setVisibility(View.GONE);
                    else if(isSearch) {
                        txtEmptyData.setText(getString(R.string.result_not_found));
                        txtEmptyData.setVisibility(View.VISIBLE);
                    }
                    else if(subKey.equals("friends")) {
                        txtEmptyData.setText(getString(R.string.userlist_favorite_not_found));
                        txtEmptyData.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    AppUtil.printError(e);
                } finally {
                    // Runs on parse failure too, so the refresh spinner always stops, the list
                    // shows the rows parsed so far, and the header text and credit are redrawn.
                    userListRecycleAdapter.notifyDataSetChanged();
                    swipeContainer.setRefreshing(false);
                    txtListHeader.setText(headerName);
                    updateViews();
                    if(refresh) layoutManager.scrollToPosition(0);
                }

            }
        });
    }
    //endregion

    //region Header and filter
    public void closeListHederWithAnimation() {

        // Sets isOpenListHeader to true and starts the clockwise rotation on the filter button.
        isOpenListHeader=true;
        btnFilter.startAnimation(clockwise_rotation);
        // The text is cleared before the erase loop runs, so its first pass finds length zero and
        // hides the header.
        txtListHeader.setText("");
        // In search mode the header label goes back to the padded popular label.
        if(isSearch) {
            headerName=getString(R.string.userlist_filter_sort_popular);
            if(headerName.length()%2==1) headerName+=" ";
        }


        try{
            final Handler h = new Handler();
            final int delay = 0; //milliseconds

            // Each pass removes the last two characters and reposts itself with no delay until the
            // text is empty, then hides the view.
            h.postDelayed(new Runnable() {
                public void run() {
                    if(txtListHeader.length()!=0){
                        txtListHeader.setText(txtListHeader.getText().toString().substring(0,txtListHeader.getText().toString().length()-2));
                        h.postDelayed(this,delay);
                    } else txtListHeader.setVisibility(View.GONE);
                }
            }, delay);
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Types headerName into the header two characters per pass: for "Online", 0, 2, 4, then 6
     * characters. The even padding makes charCount reach the full length exactly.
     */
    private void openListHederWithAnimation() {
        isOpenListHeader=true;
        btnFilter.startAnimation(counter_clockwise_rotation);
        txtListHeader.setVisibility(View.VISIBLE);

        try{

            final int delay = 0; //milliseconds
            final int[] charCount = {0};
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    txtListHeader.setText("" + headerName.substring(0, charCount[0]));
                    // Reposts until the shown length equals headerName's length, then sets the
                    // full text once more.
                    if(txtListHeader.length()!=headerName.length()) {
                        charCount[0] += 2;
                        handler.postDelayed(this, delay);
                    } else txtListHeader.setText(headerName);
                }
            }, delay);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reloads the filter list and shows it in a full-width dialog, with a fixed search row above
     * the server filters.
     */
    private void openFilter() {

        // No dialog is built without a current BaseActivity to host it.
        if (BaseActivity.instance == null) return;
        loadFilterList();
        dialogFilter = new Dialog(BaseActivity.instance);
        dialogFilter.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogFilter.setContentView(R.layout.dialog_filter_new_picker);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialogFilter.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogFilter.getWindow().setAttributes(layoutParams);

        ListView listView = dialogFilter.findViewById(R.id.filterListView);
        FilterListAdapter adapter = new FilterListAdapter(BaseActivity.instance, R.layout.row_filter_list, filterList, isSearch);

        ViewGroup header = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.row_filter_list, listView, false);
        TextView txtFilterTitle=header.findViewById(R.id.txtFilterTitle);
        txtFilterTitle.setText(getString(R.string.userlist_filter_search));

        listView.addHeaderView(header, null, true);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((adapterView, view1, i, l) -> {

            // Position 0 is the search header row, and it opens NSearchActivity with request code
            // 90.
            if (i == 0) {
                BaseActivity.instance.startActivityForResult(new Intent(BaseActivity.instance, NSearchActivity.class), 90);
            } else {

                // position 0 is the search header row
                i--;

                // Picking a filter turns search off, marks a filter as selected and saves its id,
                // sub and sorter. Those saved values are what makeRequest falls back to.
                isSearch=false;
                isSelectedFilter=true;
                subKey = filterList.get(i).getKey();
                sorterKey = filterList.get(i).getSorter();

                System.out.println("filterSelected subKey = " + subKey);
                System.out.println("filterSelected sorterKey = " + sorterKey);

                MyPreference.getInstance().setString(BaseActivity.instance,"filter_key", filterList.get(i).getId());
                MyPreference.getInstance().setString(BaseActivity.instance,"filter_sub", filterList.get(i).getKey());
                MyPreference.getInstance().setString(BaseActivity.instance,"filter_sorter", filterList.get(i).getSorter());

                setFilterSections(filterList.get(i).getSorter());
                // The page-1 request starts before headerName is updated here. The header text
                // from makeRequest's finally block uses whatever headerName holds when the
                // response is handled.
                makeRequest(true);
                headerName = filterList.get(i).getSortName();
            }

            // The header reopens only after a filter row was picked, because tapping the search
            // row leaves isSelectedFilter unchanged.
            if(headerName.length()%2==1) headerName+=" ";
            if(headerName.length()>0 && isSelectedFilter){
                openListHederWithAnimation();
                isSelectedFilter=false;
            }
            dialogFilter.dismiss();
        });
        // Cancelling the dialog types the header back in, since opening the dialog erased it.
        dialogFilter.setOnCancelListener(dialog -> openListHederWithAnimation());
        dialogFilter.show();
    }
    //endregion

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        // Only the button that becomes checked triggers a reload. The camera button sorts by
        // "sortVideo" and the microphone by "sortVoice", and neither is saved to preferences.
        if (b) {
            if (compoundButton == radioBtnCam) {
                sorterKey = "sortVideo";
                makeRequest(true);
            } else if (compoundButton == radioBtnMic) {
                sorterKey = "sortVoice";
                makeRequest(true);
            }
        }
    }

    private void setFilterSections(String filter) {
    }

    /**
     * "sortPopular" enables the camera and microphone buttons at full opacity, and any other
     * sorter disables them at half opacity.
     */
    private void setFilterStatus(String filterType){

        if(filterType.equals("sortPopular")) {
            radioGroup.setAlpha(1);
            radioBtnCam.setEnabled(true);
            radioBtnMic.setEnabled(true);
        } else {
            radioGroup.setAlpha(0.5f);
            radioBtnCam.setEnabled(false);
            radioBtnMic.setEnabled(false);
        }
    }



    /**
     * Row callbacks built in onCreateView and passed to the adapter. The String ones take a user
     * id and the Integer ones a list position.
     */
    CallBackWithArgument<String> onClickUSerProfile;
    CallBackWithArgument<String> onClickToGift;
    CallBackWithArgument<Integer> onLikeCallBack;
    CallBackWithArgument<Integer> onFavoriteCallBack;
    CallBackWithArgument<Integer> onNotifyMeCallBack;
}
