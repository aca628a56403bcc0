/*
 * Shows a store screen that lists either one-time coin packs or subscriptions, chosen by the
 * user's finance flag. onCreate connects a Play Billing client, and a successful setup runs
 * getProducts. getProducts loads the pack list and then the subscription list from the backend,
 * sorts each by its sort field, and queries Play for each kind of SKU in turn. Prices are merged
 * into the ItemPack objects through the shared googleProductList map, and the chain ends in init,
 * or in noProductFound when neither list has IDs. init, makeRequest and fillPackagePage bind the
 * chosen list to one of two RecyclerViews, and taps go through choosePackage and buyPackage to bp.
 * onActivityResult posts the signed purchase to the backend, reloads user data, sends analytics
 * and finishes the screen, while back navigation may first offer a one-time
 * discounted-subscription dialog.
 */
package go.dev.newui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.appsflyer.AppsFlyerLib;
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

import go.dev.BillingSingleton;
import go.dev.matchandtalk.R;
import go.dev.newui.adapters.CustomPagerNewNewAdapter;
import go.dev.newui.adapters.NPackageSingleNewAdapter;
import go.dev.newui.models.ItemPack;
import go.dev.newui.models.Price;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.SubscribeProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.CustomDialog;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the store screen. The instance-wide flag isSubscription decides the mode: true
 * shows the single-pack list bought with bp.purchase, and false shows the subscription pager
 * bought with bp.subscribe.
 */
public class NPurchaseActivityNEW extends BaseActivity {
    /**
     * Pager adapter for the subscription list. It is created only by the subscription branch of
     * fillPackagePage, and later calls reuse the adapter built from the first list.
     */
    public CustomPagerNewNewAdapter adapter;
    /**
     * Pack chosen in the subscription pager. choosePackage sets it, and choosing the same pack a
     * second time starts the purchase instead of reselecting it.
     */
    public ItemPack selectedPackage;
    /**
     * Static field that is overwritten by each onCreate, so it holds the loading view of the most
     * recently created instance.
     */
    public static LinearLayout loadingContainer;

    TabMenu tabMenu;
    BillingClient billingClient;
    List<SkuDetails> singleList;
    List<SkuDetails> subList;

    /**
     * JSONObject used as a map from SKU id to the Play SkuDetails object. Both the in-app query
     * and the subscription query write into it, and for a given SKU only the first entry stored is
     * kept.
     */
    JSONObject googleProductList = new JSONObject();

    //START: Billing
    private Toolbar toolbar;

    private List<Price> priceList = new ArrayList<Price>();
    /**
     * Subscription packs built from the backend's "subsList" and sorted ascending by sort. Play
     * prices and periods are filled in later.
     */
    List<ItemPack> subscriptionPack = new ArrayList<ItemPack>();
    /**
     * One-time packs built from the backend's "packList" and sorted ascending by sort. Play prices
     * are filled in later.
     */
    List<ItemPack> singlePack = new ArrayList<ItemPack>();
    private JSONObject subsInfo = new JSONObject();
    private JSONObject packInfo = new JSONObject();

    public List<ItemPack> packageList;

    private BillingProcessor bp;
    NUserData nUser;
    public RecyclerView packagesRecyclerView;

    public Button btn_buy;
    private RecyclerView recyclerView;
    /**
     * Read from the user's finance data in onCreate and again in makeRequest. True selects
     * singlePack and the purchase flow, and false selects subscriptionPack and the subscribe flow.
     */
    boolean isSubscription;

    public LinearLayout noProductFound;
    private TextView txtTariff;
    //END: Billing

    public RelativeLayout productList;
    public TextView reloadActivity;
    /**
     * Dialog built by showDiscountedPopup. paymentPurchase dismisses it when a purchase comes
     * back.
     */
    public CustomDialog discountPopup;
    public JSONObject discountedPackage;
    public ItemPack discountedPackageItem;
    /**
     * SKU id of the discounted subscription, taken from the finance data's discounted package.
     * purchaseDiscounted subscribes to it.
     */
    public String discountedPackageId;
    /**
     * Static reference to the last created instance, set in onCreate.
     */
    public static NPurchaseActivityNEW activityInstance;

    CarouselView customCarouselView;
    CarouselView customCarouselViewSingle;
    /**
     * Carousel image size computed in initViews: the full screen width and a height of width * 287
     * / 375. For example, a width of 1080 gives 1080 * 287 / 375 = 826 after integer division.
     */
    int newImageWidth;
    int newImageHeight;

    private static final String BILLING_TAG = "BILLINGV3";

    /**
     * Builds the base views and reads the store mode, then starts the Billing connection. Products
     * are loaded only after that connection reports success.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nsubscribe_2020_05);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // The loading view is stored in a static field before the spinner image gets its endless
        // rotation animation.
        loadingContainer = findViewById(R.id.loadingContainer);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation_infinity);
        ImageView imgLoading = findViewById(R.id.imgLoading);
        imgLoading.setAnimation(rotation);

        // Both back buttons go through showDiscountedPopup, which either shows the discount dialog
        // or finishes the activity.
        ImageView backBtn = findViewById(R.id.btnBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDiscountedPopup();
            }
        });

        ImageView backBtn2 = findViewById(R.id.btnBack2);
        backBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDiscountedPopup();
            }
        });
        NPurchaseActivityNEW.activityInstance = this;

        nUser = NUserData.getInstance();
        // The mode is captured here, before any list is loaded. makeRequest reads it again later.
        isSubscription = nUser.getFinance().isSubscription();

        //START: Billing.initialize
        purchaseUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                Log.d(BILLING_TAG, "onPurchaseUpdated");
            }
        };
        // The Billing library requires pending purchases to be enabled before build.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases()
                .build();
        // getProducts runs only for an OK setup result. Any other result, or a disconnect, is only
        // logged, so the product lists stay unloaded.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(BILLING_TAG, "onBillingSetupFinished");
                    getProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(BILLING_TAG, "onBillingServiceDisconnected");
            }
        });
        //END: Billing.initialize
    }

    private PurchasesUpdatedListener purchaseUpdateListener;
    /**
     * Chains four asynchronous steps: the backend pack list, the backend subscription and tariff
     * list, the Play in-app SKU details, and the Play subscription SKU details. The Play steps are
     * skipped when they have no IDs to ask about. Each step starts inside the callback of the one
     * before, so the lists are complete when init runs.
     */
    private void getProducts() {

        // Final lists captured by the nested callbacks. They collect the SKU ids later sent to
        // Play, one list per product type.
        final List<String> singleSkuList = new ArrayList<>();
        final List<String> subSkuList = new ArrayList<>();

        // The first backend call is read for "packList" and the second for "subsList"; the boolean
        // argument decides which call is made.
        SubscribeProcess.paymentList(true, new SubscribeProcess.listCallback() {
            @Override
            public void success(JSONObject jsonObject) {

                // Refreshes the shared user singleton from the same response before the packs are
                // parsed.
                NUserData.getInstance().loadUserInfo(jsonObject);
                try {
                /** PACK ITEMLER **/
                    JSONArray paysArray = jsonObject.getJSONArray("packList");
                    for (int i=0; i<paysArray.length(); i++) {

                        JSONObject pack = (JSONObject)paysArray.get(i);
                        System.out.println("discounts object = " + pack);
                        String id = pack.getString("item_id");
                        singleSkuList.add(id);
                        // Price, currency and price value start empty. The Play in-app callback
                        // fills them when a matching SKU is returned.
                        ItemPack pItem = new ItemPack(id, "", "", 0, ItemPack.Period.NONE);
                        // Bonus and discount count as true only when the field is the exact string
                        // "true". A missing field or any other value gives false.
                        pItem.setBonus(pack.has("bonus") && pack.getString("bonus").equals("true"));
                        pItem.setDiscount(pack.has("discount") && pack.getString("discount").equals("true"));
                        pItem.setBonusRatio(pack.has("bonus_ratio") ? pack.getInt("bonus_ratio") : 0);
                        pItem.setCoinswithbonus(pack.has("coinswithbonus") ? pack.getInt("coinswithbonus") : 0);
                        pItem.setCoinsnormal(pack.has("coinsnormal") ? pack.getInt("coinsnormal") : 0);
                        pItem.setSort(pack.has("sort") ? pack.getInt("sort") : 0);
                        // coins takes the same "coinswithbonus" value as setCoinswithbonus, or 0
                        // when that value is absent.
                        pItem.setCoins(pack.has("coinswithbonus") ? pack.getInt("coinswithbonus") : 0);
                        // A missing period is passed to Period.getPeriod as "none".
                        pItem.setPeriod(ItemPack.Period.getPeriod(pack.has("period") ? pack.getString("period") : "none"));
                        if(pack.has("reference_pack")){
                            pItem.setReferencePack(pack.getBoolean("reference_pack"));
                        }
                        singlePack.add(pItem);
                    }

                    // Ascending by sort, with equal keys kept in server order because
                    // Collections.sort is stable. For example, sort values 3, 1, 2 end up as 1, 2,
                    // 3.
                    if(singlePack.size() > 0) {
                        Collections.sort(singlePack, new Comparator<ItemPack>() {
                            @Override
                            public int compare(final ItemPack object1, final ItemPack object2) {
                                if(object1.getSort() == object2.getSort()){
                                    return 0;
                                }
                                if(object1.getSort() < object2.getSort()){
                                    return -1;
                                }else{
                                    return 1;
                                }
                            }
                        });
                    }

                } catch (JSONException jex){
                    AppUtil.printError(jex);
                }

                // Nested so the subscription list is requested only after the pack list has been
                // parsed and sorted.
                SubscribeProcess.paymentList(false, new SubscribeProcess.listCallback() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        try {
                            /** SUBS ITEMLER **/
                            JSONArray subsArray = jsonObject.getJSONArray("subsList");
                            for (int i=0; i<subsArray.length(); i++) {

                                JSONObject subs = (JSONObject)subsArray.get(i);
                                String subsId = subs.getString("item_id");
                                subSkuList.add(subsId);
                                ItemPack pItem = new ItemPack(subsId, "", "", 0, ItemPack.Period.NONE);
                                if(subs.has("reference_pack")){
                                    pItem.setReferencePack(subs.getBoolean("reference_pack"));
                                }
                                // When "discount" is present, "discount_ratio" and "coins" must be
                                // present too. A missing one throws, ending the loop and skipping
                                // the Play queries and init.
                                if(subs.has("discount")){
                                    subs.getString("discount");
                                    pItem.setDiscount(subs.has("discount") && subs.getString("discount").equals("true"));
                                    pItem.setDiscountRatio(subs.getInt("discount_ratio"));
                                    pItem.setCoins(subs.getInt("coins"));
                                }
                                // The server period is a starting value. It is replaced by Play's
                                // subscription period when Play returns the SKU.
                                pItem.setPeriod(ItemPack.Period.getPeriod(subs.has("period") ? subs.getString("period") : "none"));
                                pItem.setSort(subs.has("sort") ? subs.getInt("sort") : 0);
                                // Marks the item as a subscription pack, unlike the items in
                                // singlePack.
                                pItem.setSubPack(true);
                                subscriptionPack.add(pItem);
                            }

                            if(subscriptionPack.size() > 0) {
                                Collections.sort(subscriptionPack, new Comparator<ItemPack>() {
                                    @Override
                                    public int compare(final ItemPack object1, final ItemPack object2) {
                                        if(object1.getSort() == object2.getSort()){
                                            return 0;
                                        }
                                        if(object1.getSort() < object2.getSort()){
                                            return -1;
                                        }else{
                                            return 1;
                                        }
                                    }
                                });
                            }

                            // "tariffList" must be present in this response. Without it
                            // getJSONArray throws, control jumps to the outer catch, and no Play
                            // query, init or noProductFound runs.
                            JSONArray tariffArray = jsonObject.getJSONArray("tariffList");
                            for (int i=0; i<tariffArray.length(); i++) {
                                Price priceContainer = new Price();

                                JSONObject tariff = tariffArray.getJSONObject(i);
                                priceContainer.key = tariff.getString("name");
                                priceContainer.value = tariff.getString("value");
                            }

                            // Four outcomes: both id lists non-empty queries in-app then
                            // subscriptions, then init; only single ids queries in-app, then init;
                            // only subscription ids queries subscriptions, then init; neither
                            // shows the no-product view.
                            if (singleSkuList.size() > 0) {
                                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                params.setSkusList(singleSkuList).setType(BillingClient.SkuType.INAPP);
                                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                                        for(int i=0; i<list.size(); i++){
                                            SkuDetails skuDetails = list.get(i);
                                            Log.d(BILLING_TAG, "single: "+skuDetails.toString());
                                            // The has check keeps the first SkuDetails stored for
                                            // each SKU id.
                                            if(!googleProductList.has(skuDetails.getSku())){
                                                try {
                                                    googleProductList.put(skuDetails.getSku(), skuDetails);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        singleList = list;
                                        int index = 0;
                                        // Copies Play's formatted price, currency symbol and price
                                        // value onto each pack whose id Play returned. Packs Play
                                        // did not return keep their empty price.
                                        for (index=0; index<singlePack.size(); index++) {
                                            ItemPack pItem = singlePack.get(index);
                                            if(googleProductList.has(pItem.getId())){
                                                try {
                                                    SkuDetails skuDetails = (SkuDetails) googleProductList.get(pItem.getId());
                                                    pItem.setPrice(skuDetails.getPrice());
                                                    pItem.setCurrency(AppUtil.getCurrencySymbol(skuDetails.getPriceCurrencyCode()));
                                                    pItem.setPriceValue(skuDetails.getPriceAmountMicros() / 1000000);
                                                    singlePack.set(index, pItem);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        // Subscriptions are queried only after the in-app result
                                        // is merged, so both lists are ready when init runs.
                                        if (subSkuList.size() > 0) {
                                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                            params.setSkusList(subSkuList).setType(BillingClient.SkuType.SUBS);
                                            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                                @Override
                                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                                    for(int i=0; i<list.size(); i++){
                                                        SkuDetails skuDetails = list.get(i);
                                                        Log.d(BILLING_TAG, "sub: "+skuDetails.toString());
                                                        if(!googleProductList.has(skuDetails.getSku())){
                                                            try {
                                                                googleProductList.put(skuDetails.getSku(), skuDetails);
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                    subList = list;
                                                    int index = 0;
                                                    for(index=0; index<subscriptionPack.size(); index++){
                                                        ItemPack pItem = subscriptionPack.get(index);
                                                        if(googleProductList.has(pItem.getId())){
                                                            try {
                                                                SkuDetails skuDetails = (SkuDetails) googleProductList.get(pItem.getId());
                                                                pItem.setPrice(skuDetails.getPrice());
                                                                pItem.setCurrency(AppUtil.getCurrencySymbol(skuDetails.getPriceCurrencyCode()));
                                                                pItem.setPriceValue(skuDetails.getPriceAmountMicros() / 1000000);
                                                                // Play reports the subscription period as an ISO
                                                                // 8601 duration such as "P1M". It replaces the
                                                                // period taken from the backend.
                                                                pItem.setPeriod(ItemPack.Period.getPeriod(skuDetails.getSubscriptionPeriod()));
                                                                subscriptionPack.set(index, pItem);
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    // init runs only after the subscription prices are
                                                    // merged.
                                                    NPurchaseActivityNEW.this.init();
                                                }
                                            });
                                        }
                                        else {
                                            // No subscription ids, so init runs with only the
                                            // in-app prices merged.
                                            NPurchaseActivityNEW.this.init();
                                        }
                                    }
                                });
                            } else {

                                // Same subscription query and merge as the nested branch above,
                                // reached when the pack list gave no in-app ids.
                                if (subSkuList.size() > 0) {
                                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                    params.setSkusList(subSkuList).setType(BillingClient.SkuType.SUBS);
                                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                        @Override
                                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                            for(int i=0; i<list.size(); i++){
                                                SkuDetails skuDetails = list.get(i);
                                                Log.d(BILLING_TAG, "sub: "+skuDetails.toString());
                                                if(!googleProductList.has(skuDetails.getSku())){
                                                    try {
                                                        googleProductList.put(skuDetails.getSku(), skuDetails);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            subList = list;
                                            int index = 0;
                                            for(index=0; index<subscriptionPack.size(); index++){
                                                ItemPack pItem = subscriptionPack.get(index);
                                                if(googleProductList.has(pItem.getId())){
                                                    try {
                                                        SkuDetails skuDetails = (SkuDetails) googleProductList.get(pItem.getId());
                                                        pItem.setPrice(skuDetails.getPrice());
                                                        pItem.setCurrency(AppUtil.getCurrencySymbol(skuDetails.getPriceCurrencyCode()));
                                                        pItem.setPriceValue(skuDetails.getPriceAmountMicros() / 1000000);
                                                        pItem.setPeriod(ItemPack.Period.getPeriod(skuDetails.getSubscriptionPeriod()));
                                                        subscriptionPack.set(index, pItem);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            NPurchaseActivityNEW.this.init();
                                        }
                                    });
                                }
                                else {
                                    // Neither backend list produced an id, so the product area is
                                    // swapped for the empty-state view.
                                    noProductFound();
                                }
                            }
                        } catch (JSONException e) {
                            AppUtil.printError(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Looks up and wires the product views. init dereferences productList, noProductFound and
     * btn_buy, which are assigned here, so this method must run before init.
     */
    public void initViews() {

        productList = findViewById(R.id.productList); productList.setVisibility(View.VISIBLE);
        noProductFound = findViewById(R.id.noProductFound); noProductFound.setVisibility(View.GONE);

        reloadActivity = findViewById(R.id.reloadActivity);
        reloadActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reload asks BillingSingleton for fresh data with true as its argument. This
                // screen's lists are not rebuilt directly here.
                BillingSingleton.getInstance().getDatas(true);
            }
        });

        btn_buy = findViewById(R.id.btn_buy);
        btn_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buy button buys selectedPackage. When nothing is selected, buyPackage
                // ignores the call.
                purchasePackage();
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        newImageWidth = width;
        newImageHeight = width * 287 / 375;
        customCarouselView = findViewById(R.id.customCarouselView);
        customCarouselView.setViewListener(viewListener);
        // Six pages, matching positions 0 to 5 handled by viewListener.
        customCarouselView.setPageCount(6);

        customCarouselViewSingle = findViewById(R.id.customCarouselViewSingle);
        customCarouselViewSingle.setViewListener(viewListenerSingle);
        // Five pages, matching positions 0 to 4 handled by viewListenerSingle.
        customCarouselViewSingle.setPageCount(5);

        txtTariff = findViewById(R.id.txtTariff);

        // Single-pack mode hides the subscription layout and lays the list out as a one-column
        // vertical grid.
        if (isSubscription) {
            findViewById(R.id.layout_subscription).setVisibility(View.GONE);
            findViewById(R.id.layout_single).setVisibility(View.VISIBLE);
            recyclerView = findViewById(R.id.recycler_view);
            GridLayoutManager mGridLayoutManager = new GridLayoutManager(instance, 1);
            mGridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mGridLayoutManager.scrollToPosition(0);
            recyclerView.setLayoutManager(mGridLayoutManager);
        }
        else {
            findViewById(R.id.layout_subscription).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_single).setVisibility(View.GONE);
            try {
                TextView txtSubsinfo = findViewById(R.id.txtSubsinfo);
                // The footer text comes from the shared subscription info. A missing "footer" key
                // throws, and the text is left unchanged.
                txtSubsinfo.setText(BillingSingleton.getInstance().getSubsinfo().getString("footer"));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Opens the price list screen, passing BillingSingleton's price list under the key "data"
        // as a Serializable extra.
        txtTariff.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", (Serializable) BillingSingleton.getInstance().getPriceList());
            startActivity(NPriceListActivity.class, bundle);
        });
    }


    /**
     * Runs after the product lists are loaded and priced. It sets the visibility for the current
     * mode and creates the single-mode RecyclerView if needed, then hands off to makeRequest.
     */
    public void init()
    {
        productList.setVisibility(View.VISIBLE);
        noProductFound.setVisibility(View.GONE);

        if (isSubscription) {
            findViewById(R.id.layout_subscription).setVisibility(View.GONE);
            findViewById(R.id.layout_single).setVisibility(View.VISIBLE);
            // Built here only when initViews has not already set it up, so the layout manager is
            // not replaced a second time.
            if (recyclerView == null) {
                recyclerView = findViewById(R.id.recycler_view);
                GridLayoutManager mGridLayoutManager = new GridLayoutManager(instance, 1);
                mGridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mGridLayoutManager.scrollToPosition(0);
                recyclerView.setLayoutManager(mGridLayoutManager);
            }
        }
        else {
            findViewById(R.id.layout_subscription).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_single).setVisibility(View.GONE);
            try {
                TextView txtSubsinfo = findViewById(R.id.txtSubsinfo);
                txtSubsinfo.setText(BillingSingleton.getInstance().getSubsinfo().getString("footer"));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        makeRequest();

        // In subscription mode the adapter has just been created by fillPackagePage. The buy
        // button is hidden when that adapter has no items.
        if (!isSubscription) {
            btn_buy.setVisibility(View.VISIBLE);
            if (adapter.getItemCount() < 1) btn_buy.setVisibility(View.GONE);
        }

    }

    /**
     * Reads the mode again so the list matches the current finance flag, then passes singlePack or
     * subscriptionPack to fillPackagePage.
     */
    private void makeRequest() {
        isSubscription = nUser.getFinance().isSubscription();
        List<ItemPack> list;
        if (isSubscription)
            list = singlePack;
        else
            list = subscriptionPack;

        fillPackagePage(list);
    }

    /**
     * Binds the list to the view for the current mode. The subscription pager gets a sized adapter
     * with automatic first selection, and the single list gets a fresh adapter whose tap buys at
     * once.
     */
    void fillPackagePage(List<ItemPack> list)
    {
        packageList = list;

        if (!isSubscription) {


            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Screen height in inches picks the size multiple
            int dpi = (int) (displayMetrics.density * DisplayMetrics.DENSITY_DEFAULT);
            // Screen height in inches is heightPixels / (density * 160). For example, density 3.0
            // gives 480 dpi, and 2160 px / 480 = 4.5 inches, which getMultiple maps to 1.2.
            float inch = displayMetrics.heightPixels/(float)dpi;
            getMultiple(inch);
            packagesRecyclerView = findViewById(R.id.view_pager);

            // Created once. A tap on a pack goes to choosePackage, which selects it or buys it if
            // it is already selected.
            if (adapter == null) {
                adapter = new CustomPagerNewNewAdapter(this, list, getMultiple(inch), pack -> {
                    choosePackage(pack);
                });
            }

            // Preselects the adapter's first-selection item, but only while nothing is selected
            // and the item already has a Play price. An out-of-range index or a null price is
            // swallowed by the catch.
            if (list != null && selectedPackage == null) {
                try {
                    if (list.get(adapter.getFirstSelection()) != null && !list.get(adapter.getFirstSelection()).getPrice().equals(""))
                        choosePackage(list.get(adapter.getFirstSelection()));
                } catch (Exception e) {

                }
            }

            new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

            if (packagesRecyclerView != null) {
                // The layout manager is rebuilt on each call because its span count depends on the
                // adapter's current item count.
                packagesRecyclerView.setLayoutManager(this.getPackagesLayout());
                packagesRecyclerView.setItemAnimator(new DefaultItemAnimator());
                packagesRecyclerView.setAdapter(adapter);
            }

            if (adapter != null && selectedPackage == null) {
                adapter.notifyDataSetChanged();
            }

        }
        else {
            // Single mode builds a new adapter on each call. A tap buys the pack right away,
            // without a selection step.
            if (recyclerView != null) {
                recyclerView.setAdapter(new NPackageSingleNewAdapter(list, R.layout.row_package_single_card_new, pack ->{
                    buyPackage(pack);
                }));
            }
        }
    }

    /**
     * Builds a grid with itemCount * 13 spans in which the selected cell takes 15 spans and each
     * other cell takes 12. For example, 3 items give 39 spans, and 15 + 12 + 12 = 39 fills one row
     * exactly.
     */
    private RecyclerView.LayoutManager getPackagesLayout() {

        int itemCount = adapter.getItemCount();
        // An empty adapter falls back to 3 items, because GridLayoutManager needs a span count of
        // at least 1.
        if (itemCount <= 0) {
            itemCount = 3;
        }
        GridLayoutManager layout = new GridLayoutManager(this, itemCount * 13);
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                int spaceSize = 12;
                int selectedSize = 15;
                // selectedPosition is read on each layout pass, so notifyDataSetChanged after a
                // new selection resizes the cells.
                if(position == adapter.selectedPosition){
                    return selectedSize;
                } else {
                    return spaceSize;
                }
            }
        });

        return layout;
    }

    /**
     * First tap selects the pack and updates the buy label; a tap on the already selected pack
     * buys it.
     */
    void choosePackage(ItemPack pack)
    {
        if (selectedPackage != null && selectedPackage.equals(pack) ) {
            purchasePackage();
        } else {
            selectedPackage = pack;
            // Label is the localized buy text, the currency symbol and the price value formatted
            // with two decimals. For example, "$" and 12.5 give "$12.50" after the buy text.
            String buyText = getString(R.string.product_list_buy) + " " + pack.getCurrency() + new DecimalFormat("##.00").format(pack.getPriceValue());
            btn_buy.setText(buyText);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void purchasePackage() {
        buyPackage(selectedPackage);
    }

    /**
     * Closes the screen when the main activity has already shown the discount or the finance data
     * says not to show it. Otherwise it subscribes to the discounted SKU and logs the click with
     * type "1".
     */
    public void purchaseDiscounted() {
        if (NMainActivity.instance != null && NMainActivity.instance.discountedShowed == true) {
            hideDiscountedPopup();
        } else {
            if (!nUser.getFinance().isShowDiscounted()) {
                hideDiscountedPopup();
            } else {
                // Stored so paymentPurchase can consume this id after the backend accepts the
                // purchase.
                lastClickedPackageId = discountedPackageId;
                bp.subscribe(this, discountedPackageId);

                Map<String, String> data = new HashMap<String, String>();
                data.put("type", "1");
                data.put("item", discountedPackageId);
                SubscribeProcess.paymentClickLog(data, null);
            }
        }
    }

    /**
     * Id of the last pack sent to bp. paymentPurchase consumes it once the backend confirms.
     */
    String lastClickedPackageId = "";
    /**
     * Stops the discount dialog from being offered twice in a row. onResume resets it.
     */
    public boolean discountPopupOnceShowed = false;
    /**
     * Starts a one-time purchase in single mode, logged as type 0, or a subscription otherwise,
     * logged as type 1. A null pack does nothing. packageClicked feeds the close analytics in
     * onDestroy.
     */
    void buyPackage(ItemPack pack)
    {
        if (pack != null) {
            lastClickedPackageId = pack.getId();

            int type;

            if (isSubscription) {
                bp.purchase(this, pack.getId());
                type = 0;
            } else {
                bp.subscribe(this, pack.getId());
                type = 1;
            }

            packageClicked = true;

            Map<String, String> data = new HashMap<String, String>();
            data.put("type", String.valueOf(type));
            data.put("item", pack.getId());
            SubscribeProcess.paymentClickLog(data, null);
        }
    }

    /**
     * Sets the main activity's flag so the discount is not offered again while that instance
     * lives, then closes this screen.
     */
    public void hideDiscountedPopup() {
        if (NMainActivity.instance != null) {
            NMainActivity.instance.discountedShowed = true;
        }
        this.finish();
    }

    /**
     * Closes at once when the dialog was already offered, in single mode, when the main activity
     * already showed it, or when the pager is empty. Otherwise it marks the dialog as offered. It
     * closes when the finance flag is off, or else fills the dialog from the discounted package
     * and shows it.
     */
    public void showDiscountedPopup() {
        if (discountPopupOnceShowed || isSubscription || (NMainActivity.instance != null && NMainActivity.instance.discountedShowed) || (adapter != null && adapter.getItemCount() < 1)) {
            hideDiscountedPopup();
        } else {
            discountPopupOnceShowed = true;
            if (!nUser.getFinance().isShowDiscounted()) {
                hideDiscountedPopup();
            } else {
                JSONObject data = new JSONObject();
                JSONObject discounted = nUser.getFinance().getDiscountedPackage();
                discountedPackage = discounted;
                // Without bp the dialog is still shown, but with an empty data object.
                if (bp != null) {
                    try {
                        discountedPackageId = discounted.getString("id");
                        com.anjlab.android.iab.v3.SkuDetails details = bp.getSubscriptionListingDetails(discountedPackageId);
                        double price = details.priceValue;
                        Integer.parseInt(discountedPackage.getString("coins"));
                        double unitPrice = BillingSingleton.getInstance().subUnitPrice;
                        // Percent saving against BillingSingleton's subUnitPrice, or 0 when the
                        // prices match. For example, a unit price of 10 and a price of 7 give (10
                        // - 7) / 10 * 100 = 30, shown as "%30".
                        double discountRatio = (unitPrice != price) ? (unitPrice - price) / unitPrice * 100 : 0;
                        data.put("sku", discountedPackage.getString("id"));
                        data.put("discountValue", "%" + new DecimalFormat("##").format(discountRatio));
                        data.put("plusCoins", discountedPackage.getString("coins"));
                        // Monthly price formatted with at most two decimals, then "/" and the
                        // localized month word. For example, 9.5 gives "9.5" and 9.99 gives
                        // "9.99".
                        data.put("monthlyPrice", AppUtil.getCurrencySymbol(details.currency) + new DecimalFormat("##.##").format(details.priceValue) + "/" + getResources().getString(R.string.month));
                        BillingSingleton.getInstance().getSubsinfo();
                        data.put("infoText", discountedPackage.getString("info"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The dialog gets its layout, the key "discountedPackage" and the data built
                // above.
                discountPopup = new CustomDialog(instance, R.layout.dialog_discounted_package, "discountedPackage", data);
                discountPopup.show();
            }
        }
    }

    /**
     * Takes the purchase data and signature extras from the returned Intent and forwards them only
     * when both are non-empty. A null Intent throws inside the try and is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        System.out.println("requestCode = " + requestCode);
        System.out.println("resultCode = " + resultCode);
        try {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (!StringUtils.isEmpty(purchaseData) && !StringUtils.isEmpty(signature)) {
                paymentPurchase(purchaseData, signature);
            }

        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    /**
     * Closes the discount dialog, then sends the signed data and signature to the backend. On
     * success it consumes the last clicked id, reloads user info, shows a toast, sends analytics
     * and finishes.
     */
    private void paymentPurchase(String dataPurchase, String dataSignature) {
        // Sets the main activity's flag only when this screen had built the discount dialog, so
        // the discount is not offered again.
        if (discountPopup != null) {
            discountPopup.dismiss();
            if (NMainActivity.instance != null) {
                NMainActivity.instance.discountedShowed = true;
            }
        }

        Map<String, String> params = new HashMap();

        params.put("signedData", dataPurchase);
        params.put("signature", dataSignature);

        System.out.println("PURCHASE TRACE => " + dataPurchase + " <=> " + dataSignature);

        SubscribeProcess.paymentPurchase(params, new SubscribeProcess.listCallback() {
            @Override
            public void success(JSONObject jsonObject) {

                // Consumes lastClickedPackageId, which buyPackage or purchaseDiscounted set before
                // the purchase flow started.
                bp.consumePurchase(lastClickedPackageId);
                System.out.println("PURCHASE TRACE => " + jsonObject);

                NUserData.getInstance().loadUserInfo(jsonObject);

                try {
                    // "result" must be present. A missing key throws, which skips the toast and
                    // the analytics but still reaches the finally block.
                    if (jsonObject.getBoolean("result")) {
                        toast(getString(R.string.purchase_success_message));
                        AnalyticsController.getInstance().sendActionToFirebase("first_time_offer_pop_purchase");
                    }

                    if(!jsonObject.has("analytics")){

                    }
                    else {
                        JSONObject analyticObject = jsonObject.getJSONObject("analytics");
                        if (analyticObject != null) {
                            // The analytics object must hold revenue, content_type, content_id and
                            // currency. These are sent as an AppsFlyer "af_purchase" event.
                            double revenue = analyticObject.getDouble("revenue");
                            String content_type = analyticObject.getString("content_type");
                            String content_id = analyticObject.getString("content_id");
                            String currency = analyticObject.getString("currency");
                            Map<String, Object> eventValue = new HashMap<String, Object>();
                            eventValue.put("af_revenue", revenue);
                            eventValue.put("af_content_type", content_type);
                            eventValue.put("af_content_id", content_id);
                            eventValue.put("af_currency", currency);
                            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_purchase", eventValue);
                        }
                    }
                }
                catch (Exception e) {
                    AppUtil.printError(e);
                }
                finally {
                    // Runs for every successful backend callback, whether the result was true or
                    // false or parsing threw. The caller always gets RESULT_OK and the screen
                    // closes.
                    setResult(Activity.RESULT_OK);
                    hasPurchase = true;
                    NPurchaseActivityNEW.this.finish();
                }
            }
        });
    }

    /**
     * Pixels are dp * densityDpi / 160. For example, 10 dp at 480 dpi gives 30 px.
     */
    public float convertDpToPixel(float dp){
        return dp * (getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Inverse of convertDpToPixel. For example, 30 px at 480 dpi gives 10 dp.
     */
    public float convertPixelsToDp(float px){
        return px / (getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Sends the page-open events whose names match the current mode, then clears
     * discountPopupOnceShowed so the discount can be offered again after the user comes back.
     */
    @Override
    protected void onResume() {
        AnalyticsController.getInstance().sendActionToFirebase(isSubscription ? "iap_page_open" : "subscription_page_open");
        AnalyticsController.getInstance().sendActionToFirebaseWithFirst(isSubscription ? "iap_page_first_open" : "subscription_page_first_open");
        System.out.println("purchase_on_resume");

        discountPopupOnceShowed = false;
        super.onResume();
    }

    public boolean hasPurchase = false;
    public boolean packageClicked = false;
    /**
     * Releases bp when it exists. If nothing was bought, it sends a close event that says whether
     * a pack had been tapped, with names that match the mode.
     */
    @Override
    public void onDestroy() {
        if (bp != null) {
            bp.release();
        }

        if (hasPurchase == false) {
            if (packageClicked) {
                AnalyticsController.getInstance().sendActionToFirebase(isSubscription ? "iap_page_closed_after_package_click" : "subscription_page_closed_after_package_click");
            } else {
                AnalyticsController.getInstance().sendActionToFirebase(isSubscription ? "iap_page_closed_no_purchase" : "subscription_page_closed_no_purchase");
            }
        }
        // Reset so a later destroy of the same instance is not treated as following a purchase.
        hasPurchase = false;
        super.onDestroy();
    }

    /**
     * Hides the product area and shows the empty-state view. Both views must already be looked up
     * by initViews.
     */
    public void noProductFound() {
        productList.setVisibility(View.GONE);
        noProductFound.setVisibility(View.VISIBLE);
    }

    /**
     * Offers the discount only while a main activity instance exists and has not shown it.
     * showDiscountedPopup may still just finish. Otherwise the normal back behavior runs.
     */
    @Override
    public void onBackPressed() {
        if (NMainActivity.instance != null && NMainActivity.instance.discountedShowed == false) {
            showDiscountedPopup();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Maps screen height in inches to a size factor: 4.3 or more gives 1.2, under 3.9 gives 0.8,
     * and anything else gives 1. For example, 4.0 gives 1 and 5.0 gives 1.2, because the first
     * test catches every height from 4.3 up.
     */
    float getMultiple(float inch) {
        float multiple = 1f;

        if (inch >= 4.3f) {
            multiple = 1.2f;
        }
        else if (inch < 3.9f) {
            multiple = 0.8f;
        }
        else if (inch < 4.7f) {
            multiple = 1f;
        }
        else if (inch < 5.3f) {
            multiple = 1f;
        }
        else {
            multiple = 1f;
        }
        return multiple;
    }

///////////////////////////////////////////////////////////////////////////////////////////

    ViewListener viewListener = new ViewListener() {
        // Inflates one feature slide and sets its image and caption by position 0 to 5. Any other
        // position returns the inflated layout unchanged.
        @Override
        public View setViewForPosition(int position) {
            View customView = getLayoutInflater().inflate(R.layout.package_view_item, null);

            ImageView slideImg = customView.findViewById(R.id.image);
            TextView slideText = customView.findViewById(R.id.text);


            if (position == 0) {
                slideImg.setImageDrawable(getResources().getDrawable(R.drawable.slide_2021_01));
                slideText.setText(R.string.product_list_slide_video);
            } else if (position == 1) {
                slideImg.setImageDrawable(getResources().getDrawable(R.drawable.slide_2021_02));
                slideText.setText(R.string.product_list_slide_message);
            } else if (position == 2) {
                slideImg.setImageDrawable(getResources().getDrawable(R.drawable.slide_2021_03));
                slideText.setText(R.string.product_list_slide_random);
            } else if (position == 3) {
                slideImg.setImageDrawable(getResources().getDrawable(R.drawable.slide_2021_04));
                slideText.setText(R.string.product_list_slide_unlimited_likes);
            } else if (position == 4) {
                slideImg.setImageDrawable(getResources().getDrawable(R.drawable.slide_2021_05));
                slideText.setText(R.string.product_list_slide_who_liked);
            } else if (position == 5) {
                slideImg.setImageDrawable(getResources().getDrawable(R.drawable.slide_2021_06));
                slideText.setText(R.string.product_list_slide_daily_free_coins);
            }
            return customView;
        }
    };

    /**
     * Builds the single-mode slides. The defaults are the first slide's background, icon and text,
     * so position 0 and any position past 4 show slide one.
     */
    ViewListener viewListenerSingle = new ViewListener() {
        @Override
        public View setViewForPosition(int position) {
            View customView = getLayoutInflater().inflate(R.layout.package_view_item_single, null);

            ImageView singleSlideBg = customView.findViewById(R.id.singleSlideBg);
            ImageView singleSlideIcon = customView.findViewById(R.id.singleSlideIcon);
            TextView singleSlideText = customView.findViewById(R.id.singleSlideText);

            int bg = R.drawable.singleslidebg01;
            int icon = R.drawable.singleslideicon01;
            int text = R.string.product_list_slide_video;

            if (position == 1) {
                bg = R.drawable.singleslidebg02;
                icon = R.drawable.singleslideicon02;
                text = R.string.product_list_slide_message;
            } else if (position == 2) {
                bg = R.drawable.singleslidebg03;
                icon = R.drawable.singleslideicon03;
                text = R.string.product_list_slide_random;
            } else if (position == 3) {
                bg = R.drawable.singleslidebg04;
                icon = R.drawable.singleslideicon04;
                text = R.string.product_list_slide_unlimited_likes;
            } else if (position == 4) {
                bg = R.drawable.singleslidebg05;
                icon = R.drawable.singleslideicon05;
                text = R.string.product_list_slide_who_liked;
            }
            singleSlideBg.setImageResource(bg);
            singleSlideIcon.setImageResource(icon);
            singleSlideText.setText(text);

            return customView;
        }
    };

///////////////////////////////////////////////////////////////////////////////////////////

    class TabMenu implements View.OnClickListener{
        /**
         * TabMenu links a row of tab TextViews to an infinite-cycle pager: a click or a page
         * change highlights one tab and moves the pager to that tab's id.
         */
        HorizontalInfiniteCycleViewPager viewPager;
        int lastId = -1;
        /**
         * Maps the pager's real item index to a tab index. For example, real item 3 selects tab 1,
         * the same tab as item 1.
         */
        int[] indexs = new int[]{0,1,2,1};
        List<TabMenuItem> tabMenuItems = new ArrayList<TabMenuItem>();

        /**
         * Registers this menu as the click listener of each tab's TextView. setViewPager must be
         * called before any click, because updateSelectedItem uses viewPager.
         */
        public TabMenu(TabMenuItem... tabMenuItems){
            for (TabMenuItem item:tabMenuItems) {
                item.textView.setOnClickListener(this::onClick);
                this.tabMenuItems.add(item);
            }
        }

        public void setViewPager(HorizontalInfiniteCycleViewPager viewPager){
            this.viewPager = viewPager;
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    System.out.println("");
                }

                @Override
                public void onPageSelected(int position) {
                    System.out.println("");
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // When the scroll state changes, the real item is mapped through indexs and
                    // that tab is highlighted.
                    if(lastId != viewPager.getRealItem()){
                        lastId = indexs[viewPager.getRealItem()];
                        updateSelectedItem(tabMenuItems.get(lastId));
                    }
                }
            });
            // Highlights the first tab and moves the pager to its id as soon as the pager is
            // attached.
            updateSelectedItem(tabMenuItems.get(0));
        }

        @Override
        public void onClick(View v) {
            // Finds the tab whose TextView is the clicked view, by reference.
            for (TabMenuItem tabMenuItem:this.tabMenuItems) {
                if(tabMenuItem.textView == v)
                    updateSelectedItem(tabMenuItem);
            }
        }

        /**
         * Turns the chosen tab black and moves the pager to its id; every other tab gets the gray
         * color.
         */
        private void updateSelectedItem(TabMenuItem selectedItem){
            for (TabMenuItem tabMenuItem:this.tabMenuItems) {
                if(selectedItem == tabMenuItem) {
                    tabMenuItem.textView.setTextColor(Color.BLACK);
                    this.viewPager.setCurrentItem(tabMenuItem.id);
                } else {
                    tabMenuItem.textView.setTextColor(Color.parseColor("#c9c9c9"));
                }
            }
        }
    }

    /**
     * Tab entry holding the pager item it selects, its title and its label view. The constructor
     * writes the title into the label.
     */
    class TabMenuItem{
        public int id;
        public String title;
        public TextView textView;
        public TabMenuItem(int id, String title, TextView textView){
            this.id = id;
            this.title = title;
            this.textView = textView;
            this.textView.setText(this.title);
        }
    }
}
