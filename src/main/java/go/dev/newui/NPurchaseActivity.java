/*
 * Runs the in-app purchase screen. When the user's finance data reports a subscription, it lists
 * single products in a vertical list; otherwise it shows a grid of subscription packages with a
 * buy button. Each mode also has its own feature carousel. init builds a Google Play
 * BillingClient; once setup succeeds, the client goes to BillingSingleton with makeRequest as its
 * callback, and makeRequest fills the page from the singleton's package list. A tap leads to
 * buyPackage, which launches the store flow. Completed purchases come back through the listener to
 * handlePurchase and paymentPurchase, which log the receipt locally, send it to the server and
 * close the screen. Leaving by back or the close icons goes through a one-time discount offer and
 * then onFinished, which may show an ad every few exits.
 */
package go.dev.newui;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.appsflyer.AppsFlyerLib;
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

import go.dev.BillingSingleton;
import go.dev.matchandtalk.R;
import go.dev.newui.adapters.CustomPagerNewNewAdapter;
import go.dev.newui.adapters.NPackageSingleNewAdapter;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;
import go.dev.newui.models.ItemPack;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.SubscribeProcess;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.CustomDialog;

import alsarex.utility.AppControl;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NPurchaseActivity extends BaseActivity {
    /**
     * The package highlighted in the subscription grid, or null until choosePackage first runs.
     * purchasePackage buys whatever is held here, and tapping it a second time buys it too.
     */
    public ItemPack selectedPackage;
    public Button btn_buy;

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static NPurchaseActivity activityInstance;
    private BillingProcessor bp;
    private BillingClient billingClient;
    private BillingClientStateListener billingClientStateListener;
    private static final String BILLING_TAG = "BILLINGV3";
    /**
     * Counts reconnection attempts after the billing service disconnects. startBillingClientAgain
     * stops scheduling retries once it reaches 4, and nothing in this class resets it.
     */
    public int tried = 0;

    CarouselView customCarouselView;
    CarouselView customCarouselViewSingle;

    public RecyclerView packagesRecyclerView;
    public RelativeLayout productList;
    public LinearLayout noProductFound;
    public static LinearLayout loadingContainer;
    public TextView reloadActivity;

    public CustomPagerNewNewAdapter adapter;
    private TextView txtTariff;

    NUserData nUser;
    /**
     * Chooses between the single-product list (true) and the subscription grid (false). It is read
     * in onCreate and read again in makeRequest, so filling uses the current finance value.
     */
    boolean isSubscription;
    int newImageHeight;
    int newImageWidth;
    /**
     * The list most recently passed to fillPackagePage.
     */
    public List<ItemPack> packageList;
    TabMenu tabMenu;


    /**
     * Inflates the layout, starts the spinner animation, sends both close icons to the discount
     * popup and caches the subscription flag. It then binds views and asks BillingSingleton for
     * its data. The billing client itself is created in init, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nsubscribe_2020_05);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        loadingContainer = findViewById(R.id.loadingContainer);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation_infinity);
        ImageView imgLoading = findViewById(R.id.imgLoading);
        imgLoading.setAnimation(rotation);

        ImageView dismiss = findViewById(R.id.btnBack);
        // Closing goes through showDiscountedPopup rather than finish, so the offer can appear
        // first; that method closes the screen itself when the offer is not due.
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscountedPopup();
            }
        });
        ImageView dismiss2 = findViewById(R.id.btnBack2);
        dismiss2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscountedPopup();
            }
        });

        activityInstance = this;
        nUser = NUserData.getInstance();
        isSubscription = nUser.getFinance().isSubscription();

        // The toast only warns; setup continues whether or not the service is available.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Toast.makeText(this, "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16", Toast.LENGTH_SHORT).show();
        }

        initViews();
        BillingSingleton.getInstance().getDatas(true);
    }

    /**
     * Binds the views and click handlers and shows exactly one of the two layouts, according to
     * isSubscription. In single-product mode it prepares the list's one-column vertical layout
     * manager. In grid mode it reads the footer text from BillingSingleton's subsinfo JSON; a
     * missing "footer" key is only printed and leaves the text unchanged.
     */
    public void initViews() {
        productList = findViewById(R.id.productList);
        productList.setVisibility(View.VISIBLE);

        noProductFound = findViewById(R.id.noProductFound);
        noProductFound.setVisibility(View.GONE);

        reloadActivity = findViewById(R.id.reloadActivity);
        // Retrying repeats the same BillingSingleton request that onCreate makes.
        reloadActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingSingleton.getInstance().getDatas(true);
            }
        });

        btn_buy = findViewById(R.id.btn_buy);
        btn_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            purchasePackage();
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float px = dm.heightPixels;
        newImageWidth = dm.widthPixels;
        // Keeps a 375:287 width-to-height ratio with integer arithmetic. For example, a 1080 px
        // wide screen gives 1080 * 287 / 375 = 826.
        newImageHeight = newImageWidth * 287 / 375;

        customCarouselView = findViewById(R.id.customCarouselView);
        customCarouselView.setViewListener(viewListener);
        // The page counts match the listeners below: viewListener handles positions 0 to 5, and
        // viewListenerSingle has five distinct slides.
        customCarouselView.setPageCount(6);

        customCarouselViewSingle = findViewById(R.id.customCarouselViewSingle);
        customCarouselViewSingle.setViewListener(viewListenerSingle);
        customCarouselViewSingle.setPageCount(5);

        txtTariff = findViewById(R.id.txtTariff);

        if (isSubscription) {
            findViewById(R.id.layout_subscription).setVisibility(View.GONE);
            findViewById(R.id.layout_single).setVisibility(View.VISIBLE);

            recyclerView = findViewById(R.id.recycler_view);
            GridLayoutManager layoutManager = new GridLayoutManager(instance, 1);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            layoutManager.scrollToPosition(0);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            findViewById(R.id.layout_subscription).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_single).setVisibility(View.GONE);

            try {
                TextView textView = findViewById(R.id.txtSubsinfo);
                textView.setText(BillingSingleton.getInstance().getSubsinfo().getString("footer"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Passes BillingSingleton's price list to NPriceListActivity under the key "data". The
        // cast requires the returned list to be Serializable.
        txtTariff.setOnClickListener(view -> {
            Bundle oBundle = new Bundle();
            oBundle.putSerializable("data", (Serializable) BillingSingleton.getInstance().getPriceList());
            startActivity(NPriceListActivity.class, oBundle);
        });
    }

    /**
     * Repeats the layout choice from initViews, creating the list's layout manager only if it is
     * still missing. It then builds a new BillingClient with the purchase listener and pending
     * purchases enabled, and starts connecting. buyPackage and the consume and acknowledge helpers
     * all use the client stored here.
     */
    public void init() {
        productList.setVisibility(View.VISIBLE);
        noProductFound.setVisibility(View.GONE);

        if (isSubscription) {
            findViewById(R.id.layout_subscription).setVisibility(View.GONE);
            findViewById(R.id.layout_single).setVisibility(View.VISIBLE);
            if (recyclerView == null) {
                recyclerView = findViewById(R.id.recycler_view);
                GridLayoutManager layoutManager = new GridLayoutManager(instance, 1);
                layoutManager.setOrientation(GridLayoutManager.VERTICAL);
                layoutManager.scrollToPosition(0);
                recyclerView.setLayoutManager(layoutManager);
            }
        } else {
            findViewById(R.id.layout_subscription).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_single).setVisibility(View.GONE);

            try {
                TextView textView = findViewById(R.id.txtSubsinfo);
                textView.setText(BillingSingleton.getInstance().getSubsinfo().getString("footer"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only an OK result with a non-null list is processed; any other response code is just
        // logged. Each purchase goes through handlePurchase, which itself skips anything not in
        // the PURCHASED state.
        purchaseUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                Log.d(BILLING_TAG, "onPurchaseUpdated responseCode: " + responseCode);
                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        };

        // Without the listener set here, completed purchases would never reach handlePurchase.
        billingClient = BillingClient.newBuilder(this).setListener(purchaseUpdateListener).enablePendingPurchases().build();
        // Shared by both acknowledgeProduct overloads; its callback does nothing with the result.
        acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

            }
        };

        billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any other setup result does nothing further. Retries happen only on disconnect,
                // in onBillingServiceDisconnected.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(BILLING_TAG, "onBillingSetupFinished");

                    // The connected client goes to BillingSingleton along with a callback that
                    // runs makeRequest, so the package page is filled through that callback.
                    BillingSingleton.getInstance().setBillingClient(billingClient, () -> {
                        NPurchaseActivity.this.makeRequest();
                    });

                    // Earlier one-time purchases are consumed so they can be bought again, and
                    // acknowledged if they are not yet acknowledged. Both calls are asynchronous
                    // and are issued back to back.
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (purchasesResult != null && purchasesResult.getPurchasesList() != null && purchasesResult.getPurchasesList().size() > 0) {
                        for (Purchase purchase : purchasesResult.getPurchasesList()) {
                            Log.d(BILLING_TAG, "PreviousPurchases Single: " + purchase.toString());
                            consumeProduct(purchase);
                            if (!purchase.isAcknowledged()) {
                                acknowledgeProduct(purchase);
                            }
                        }
                    }

                    // Earlier subscriptions are only acknowledged, never consumed, so they stay
                    // owned.
                    purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (purchasesResult != null && purchasesResult.getPurchasesList() != null && purchasesResult.getPurchasesList().size() > 0) {
                        for (Purchase purchase : purchasesResult.getPurchasesList()) {
                            Log.d(BILLING_TAG, "PreviousPurchases Sub: " + purchase.toString());
                            if (!purchase.isAcknowledged()) {
                                acknowledgeProduct(purchase);
                            }
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(BILLING_TAG, "onBillingServiceDisconnected");
                // A dropped connection triggers a limited, delayed reconnect rather than an
                // immediate one.
                startBillingClientAgain();
            }
        };

        // The connection is asynchronous; its outcome arrives later in onBillingSetupFinished or
        // onBillingServiceDisconnected.
        billingClient.startConnection(billingClientStateListener);

        // In grid mode the buy button is hidden when the adapter holds no packages.
        if(!isSubscription) {
            btn_buy.setVisibility(View.VISIBLE);
            if(adapter.getItemCount() < 1) {
                btn_buy.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Consumes by the purchase's token; only an OK result is logged.
     */
    void consumeProduct(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(BILLING_TAG, "purchase successfull");
                    Log.d(BILLING_TAG, "purchaseToken: " + purchase.getPurchaseToken());
                }
            }
        };
        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    /**
     * Same as the overload above, but takes a bare token instead of a Purchase.
     */
    void consumeProduct(String purchaseToken) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(BILLING_TAG, "purchase successfull");
                    Log.d(BILLING_TAG, "purchaseToken: " + purchaseToken);
                }
            }
        };
        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    /**
     * Both are assigned in init, before the client that uses them is built.
     */
    private PurchasesUpdatedListener purchaseUpdateListener;
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    /**
     * Returns early when the purchase is already acknowledged. The token overload below has no
     * such check, because a bare token carries no state.
     */
    void acknowledgeProduct(Purchase purchase) {
        if (purchase.isAcknowledged()) return;

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    void acknowledgeProduct(String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Acts only on the PURCHASED state, so pending purchases are ignored here. Each purchase is
     * recorded by token, consumed unless it auto-renews, and sent to the server through
     * paymentPurchase; it is then acknowledged if it is not yet. For example, a one-time product
     * that does not auto-renew is consumed so it can be bought again, while a renewing
     * subscription is only acknowledged.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.d(BILLING_TAG, "purchase successfull: " + purchase.toString());

            try {
                // Keyed by purchase token, so a repeated update for the same token replaces the
                // earlier entry.
                lastPurchases.put(purchase.getPurchaseToken(), purchase);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!purchase.isAutoRenewing()) {
                consumeProduct(purchase);
            }

            paymentPurchase(purchase.getOriginalJson(), purchase.getSignature());

            if (!purchase.isAcknowledged()) {
                acknowledgeProduct(purchase);
            }
        }
    }

    /**
     * tried is incremented before the check, so retries run only while it is 1, 2 or 3. That
     * allows at most three reconnection attempts over the activity's life, each one second after
     * the disconnect is reported.
     */
    private void startBillingClientAgain() {
        tried++;
        if (tried < 4) {
            // Handler() binds to the looper of the thread that reports the disconnect.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    billingClient.startConnection(billingClientStateListener);
                }
            }, 1000);
        }
    }

    /**
     * Builds each of the six subscription-carousel slides by position. A position outside 0 to 5
     * returns the inflated view with whatever image and text the layout defines.
     */
    ViewListener viewListener = new ViewListener() {
        @Override
        public View setViewForPosition(int position) {
            View customView;

            // With a null parent, the item root's layout parameters from XML are not applied.
            customView = getLayoutInflater().inflate(R.layout.package_view_item, null);

            ImageView slideImg = customView.findViewById(R.id.image);
            TextView slideText = customView.findViewById(R.id.text);

            if(position == 0) {
                slideImg.setImageDrawable(getResources().getDrawable(R.drawable.slide_2021_01));
                slideText.setText(R.string.product_list_slide_video);
            } else if(position == 1) {
                slideImg.setImageDrawable(getResources().getDrawable(R.drawable.slide_2021_02));
                slideText.setText(R.string.product_list_slide_message);
            } else if(position == 2) {
                slideImg.setImageDrawable(getResources().getDrawable(R.drawable.slide_2021_03));
                slideText.setText(R.string.product_list_slide_random);
            } else if(position == 3) {
                slideImg.setImageDrawable(getResources().getDrawable(R.drawable.slide_2021_04));
                slideText.setText(R.string.product_list_slide_unlimited_likes);
            } else if(position == 4) {
                slideImg.setImageDrawable(getResources().getDrawable(R.drawable.slide_2021_05));
                slideText.setText(R.string.product_list_slide_who_liked);
            } else if(position == 5) {
                slideImg.setImageDrawable(getResources().getDrawable(R.drawable.slide_2021_06));
                slideText.setText(R.string.product_list_slide_daily_free_coins);
            }

            return customView;
        }
    };

    /**
     * Builds the five single-product slides. Positions 1 to 4 map to their own resources, and
     * every other position, including 0, takes the first slide's resources.
     */
    ViewListener viewListenerSingle = new ViewListener() {
        @Override
        public View setViewForPosition(int position) {
            int bg;
            int icon;
            int text;

            View customView;

            customView = getLayoutInflater().inflate(R.layout.package_view_item_single, null);

            ImageView singleSlideBg = customView.findViewById(R.id.singleSlideBg);
            ImageView singleSlideIcon = customView.findViewById(R.id.singleSlideIcon);
            TextView singleSlideText = customView.findViewById(R.id.singleSlideText);



            // The final else guarantees that bg, icon and text are assigned on every path before
            // use, which Java requires.
            if(position == 1) {
                bg = R.drawable.singleslidebg02;
                icon = R.drawable.singleslideicon02;
                text = R.string.product_list_slide_message;
            } else if(position == 2) {

                bg = R.drawable.singleslidebg03;
                icon = R.drawable.singleslideicon03;
                text = R.string.product_list_slide_random;

            } else if(position == 3) {

                bg = R.drawable.singleslidebg04;
                icon = R.drawable.singleslideicon04;
                text = R.string.product_list_slide_unlimited_likes;

            } else if(position == 4) {

                bg = R.drawable.singleslidebg05;
                icon = R.drawable.singleslideicon05;
                text = R.string.product_list_slide_who_liked;

            } else  {

                bg = R.drawable.singleslidebg01;
                icon = R.drawable.singleslideicon01;
                text = R.string.product_list_slide_video;

            }

                singleSlideBg.setImageResource(bg);
                singleSlideIcon.setImageResource(icon);
                singleSlideText.setText(text);


            return customView;
        }
    };


    public CustomDialog discountPopup;
    public JSONObject discountedPackage;
    public String discountedPackageId;
    /**
     * Limits the offer to one attempt per visit; it is set in showDiscountedPopup and cleared in
     * onResume.
     */
    public boolean discountPopupOnceShowed = false;
    /**
     * Set once the server replies to paymentPurchase; onDestroy reads it to choose the close
     * analytics event.
     */
    public boolean hasPurchase = false;
    /**
     * Set by every buyPackage call with a package, even one whose launch fails.
     */
    public boolean packageClicked = false;
    public ItemPack discountedPackageItem;


    /**
     * Re-reads the subscription flag before filling, so the mode used for filling matches the
     * current finance data.
     */
    private void makeRequest() {
        isSubscription = nUser.getFinance().isSubscription();

        fillPackagePage(BillingSingleton.getInstance().getAvailablePackageList(isSubscription));
    }

    /**
     * In grid mode the adapter is created only once, so later calls do not hand it the new list;
     * they only rebind and refresh it. The package at adapter.getFirstSelection() is preselected
     * if it has a non-empty price. In single-product mode, each call installs a new adapter whose
     * taps go straight to buyPackage.
     */
    void fillPackagePage(List<ItemPack> itemList) {
        packageList = itemList;

        if(!isSubscription) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // dm.density * 160 is the screen dpi, so heightInches is the screen height in
            // inches. For example, 2340 px at density 3.0 gives 2340 / 480 = 4.875.
            int densityDpi = (int) (dm.density * DisplayMetrics.DENSITY_DEFAULT);
            float heightInches = dm.heightPixels / (float) densityDpi;

            getMultiple(heightInches);
            packagesRecyclerView = findViewById(R.id.view_pager);

            // getMultiple scales the cards by screen height, for example 1.2 for the 4.875 in.
            // screen traced above.
            if (adapter == null) {
                adapter = new CustomPagerNewNewAdapter(this, itemList, getMultiple(heightInches), itemPackage -> {

                    choosePackage(itemPackage);
                });
            }

            if (itemList != null) {
                // Any exception here, such as an index past the end of the list or a null price,
                // is swallowed and leaves nothing selected.
                try {
                    if (selectedPackage == null) {
                        if (itemList.get(adapter.getFirstSelection()) != null) {
                            if (!itemList.get(adapter.getFirstSelection()).getPrice().equals("")) {
                                choosePackage(itemList.get(adapter.getFirstSelection()));
                            }
                        }

                    }
                } catch (Exception e) {
                }
            }

            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            if (packagesRecyclerView != null) {
                // getPackagesLayout reads the adapter's item count, so the adapter must already
                // exist at this point.
                packagesRecyclerView.setLayoutManager(getPackagesLayout());
                packagesRecyclerView.setItemAnimator(new DefaultItemAnimator());
                packagesRecyclerView.setAdapter(adapter);
            }
            // Refreshes only when nothing is selected, because choosePackage already refreshes the
            // adapter when it makes a selection.
            if (adapter != null && selectedPackage == null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (recyclerView != null)
                recyclerView.setAdapter(new NPackageSingleNewAdapter(itemList, R.layout.row_package_single_card_new, itemPackage -> {
                    buyPackage(itemPackage);
                }));
        }

    }

    /**
     * Builds a single-row grid in which the selected card is wider than the others. With no items
     * it falls back to the three-item width.
     */
    private RecyclerView.LayoutManager getPackagesLayout() {
        int col = adapter.getItemCount() > 0 ? adapter.getItemCount() : 3;
        // 15 spans for the selected item plus 12 for each other one fill exactly one row: 39 for 3
        // items, 15 for 1.
        GridLayoutManager layout = new GridLayoutManager(this, 12 * col + 3);
        // the selected package gets a wider span than the others
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The span is looked up on each layout pass, so after a selection change
                // notifyDataSetChanged moves the wider span to the new position.
                return position == adapter.selectedPosition ? 15 : 12;
            }
        });

        return layout;
    }

    /**
     * Selects a package, updates the buy button's price label and refreshes the grid so the new
     * selection is highlighted.
     */
    void choosePackage(ItemPack itemPackage) {
        if (selectedPackage != null && selectedPackage.equals(itemPackage)) {
            // tapping the already selected package starts the purchase
            purchasePackage();
        } else {
            selectedPackage = itemPackage;

            // The label is the buy string, a space, the currency and the price in the pattern
            // ##.00. For example, currency $ and 9.99 give "... $9.99", while 0.5 shows as ".50"
            // because the pattern requires no integer digit.
            String title = getString(R.string.product_list_buy)+" " + itemPackage.getCurrency() + new DecimalFormat("##.00").format(itemPackage.getPriceValue());
            btn_buy.setText(title);

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * With nothing selected, buyPackage returns at once and nothing happens.
     */
    public void purchasePackage() {
        buyPackage(selectedPackage);
    }

    /**
     * Closes through hideDiscountedPopup instead of buying when the main activity has already
     * marked the offer as shown, or when the finance data no longer allows a discount. Otherwise
     * it starts the purchase for discountedPackageId and logs the click.
     */
    public void purchaseDiscounted() {
        if (NMainActivity.instance != null && NMainActivity.instance.discountedShowed) {
            hideDiscountedPopup();
            return;
        }

        if (!nUser.getFinance().isShowDiscounted()) {
            hideDiscountedPopup();
            return;
        }

        lastClickedPackageId = discountedPackageId;
        // buyPackage reads only the id, so the other ItemPack values here play no part in the
        // purchase.
        buyPackage(new ItemPack(discountedPackageId, "", "", 0.0, ItemPack.Period.NONE));

        Map<String, String> params = new HashMap<>();
        // The click log marks this as type "1" along with the offer's product id.
        params.put("type", "1");
        params.put("item", discountedPackageId);

        SubscribeProcess.paymentClickLog(params, null);
    }

    String lastClickedPackageId = "";
    /**
     * Purchases seen in this session, keyed by token; filled by handlePurchase.
     */
    private final JSONObject lastPurchases = new JSONObject();

    /**
     * Looks up the store's SkuDetails by product id in BillingSingleton's detail JSON and launches
     * the Google Play purchase sheet. The outcome arrives later in the purchase listener, not
     * here.
     */
    void buyPackage(ItemPack itemPackage) {
        if (itemPackage == null) {
            return;
        }
        lastClickedPackageId = itemPackage.getId();

        try {
            Log.d(BILLING_TAG, "getGoogleProductsDetail: " + BillingSingleton.getInstance().getGoogleProductsDetail());
            // An id missing from the JSON throws JSONException, which is printed; the flow is then
            // never launched.
            SkuDetails skuDetails = (SkuDetails) BillingSingleton.getInstance().getGoogleProductsDetail().get(lastClickedPackageId);

            BillingFlowParams billingFlowParams = BillingFlowParams.
                    newBuilder().
                    setSkuDetails(skuDetails)
                    .build();

            // The logged code only says whether the sheet opened, not whether anything was bought.
            BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
            Log.d(BILLING_TAG, "responseCode: " + billingResult.getResponseCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached even when the lookup failed, so a failed launch still counts as a package click.
        packageClicked = true;
    }

    /**
     * Marks the offer as shown on the main activity so later back presses skip it, then leaves
     * through onFinished.
     */
    public void hideDiscountedPopup() {
        if (NMainActivity.instance != null) {
            NMainActivity.instance.discountedShowed = true;
        }
        onFinished();
    }

    /**
     * Shows the discount dialog at most once per visit. It is never shown in single-product mode,
     * after the main activity has marked it shown, or when the grid adapter is empty. In each of
     * those cases, and when the finance data disallows the discount, the screen closes instead.
     */
    public void showDiscountedPopup() {
        if (discountPopupOnceShowed
                || isSubscription
                || (NMainActivity.instance != null && NMainActivity.instance.discountedShowed)
                || (adapter != null && adapter.getItemCount() < 1)) {
            hideDiscountedPopup();
            return;
        }

        // The flag is set before the finance check, so a refused check still uses up this visit's
        // attempt.
        discountPopupOnceShowed = true;
        if (!nUser.getFinance().isShowDiscounted()) {
            hideDiscountedPopup();
            return;
        }

        JSONObject params = new JSONObject();
        discountedPackage = nUser.getFinance().getDiscountedPackage();

        // The offer's store details come with the subscription list's (BillingSingleton).
        if (billingClient != null) {
            try {
                discountedPackageId = discountedPackage.getString("id");
                SkuDetails skuDetails = (SkuDetails) BillingSingleton.getInstance().getGoogleProductsDetail().get(discountedPackageId);
                // Store prices are in micros; for example, 4990000 gives 4.99.
                double price = skuDetails.getPriceAmountMicros() / 1000000.0;
                int coins = Integer.parseInt(discountedPackage.getString("coins"));
                double subUnitPrice = BillingSingleton.subUnitPrice;
                // The percentage saved against BillingSingleton.subUnitPrice. For example, 9.99
                // against 4.99 gives 5 / 9.99 * 100 = 50.05, which the "##" pattern below shows as
                // "%50". Equal prices give 0.
                double discountValue = subUnitPrice != price ? (subUnitPrice - price) / subUnitPrice * 100 : 0;

                params.put("sku", discountedPackage.getString("id"));
                params.put("discountValue", "%" + new DecimalFormat("##").format(discountValue));
                params.put("plusCoins", discountedPackage.getString("coins"));
                // The "##.##" pattern drops trailing zeros, so 4.90 appears as 4.9 before the
                // slash and the month string.
                params.put("monthlyPrice", AppUtil.getCurrencySymbol(skuDetails.getPriceCurrencyCode()) + new DecimalFormat("##.##").format(price) + "/" + getResources().getString(R.string.month));
                JSONObject subsinfo = BillingSingleton.getInstance().getSubsinfo();
                params.put("infoText", discountedPackage.getString("info"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // When billingClient is null, params stays empty and the dialog opens without offer data.
        discountPopup = new CustomDialog(instance, R.layout.dialog_discounted_package, "discountedPackage", params);
        discountPopup.show();
    }

    /**
     * Scales by dpi / 160; for example, 16 dp at 480 dpi gives 48 px.
     */
    public float convertDpToPixel(float dp) {
        return dp * ((float) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Inverse of convertDpToPixel; for example, 48 px at 480 dpi gives 16 dp.
     */
    public float convertPixelsToDp(float px) {
        return px / ((float) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Sends page-open events named for the current mode, then refills the page on every resume.
     */
    @Override
    protected void onResume() {
        AnalyticsController.getInstance().sendActionToFirebase(isSubscription ? "iap_page_open" : "subscription_page_open");
        AnalyticsController.getInstance().sendActionToFirebaseWithFirst(isSubscription ? "iap_page_first_open" : "subscription_page_first_open");

        makeRequest();

        System.out.println("purchase_on_resume");

        // Clearing the flag lets the offer be tried again after the user returns to the screen.
        discountPopupOnceShowed = false;
        super.onResume();
    }

    /**
     * Guard that lets getServiceRefresh fetch user info only once per instance.
     */
    public boolean getRefreshData = false;
    /**
     * Refreshes the user data, closes the billing connection and, when nothing was bought, records
     * whether the user had clicked a package before leaving.
     */
    @Override
    public void onDestroy() {
        getServiceRefresh();

        if (billingClient != null) {
            billingClient.endConnection();
        }

        if (!hasPurchase) {
            if (packageClicked) {
                AnalyticsController.getInstance().sendActionToFirebase(isSubscription ? "iap_page_closed_after_package_click" : "subscription_page_closed_after_package_click");
            } else {
                AnalyticsController.getInstance().sendActionToFirebase(isSubscription ? "iap_page_closed_no_purchase" : "subscription_page_closed_no_purchase");
            }
        }

        hasPurchase = false;
        super.onDestroy();
    }

    /**
     * Fetches the latest user info and loads it into the shared NUserData. Later calls on the same
     * instance return at once.
     */
    public void getServiceRefresh() {
        if (getRefreshData){
            return;
        }
        getRefreshData = true;
        UserProcess.getLatestInfo(jObj -> {
            nUser.loadUserInfo(jObj);
        });

    }

    protected boolean closeActivity = false;

    /**
     * Finishes directly unless ads are enabled and the "package_back" unit's "show" value is true.
     * Exits are counted in AppControl.packBackCount, which is shared across instances. With the
     * default limit of 3, counts 0, 1 and 2 just increment and finish, and at 3 the count resets
     * to 0 and an ad is shown. A limit of 0 shows an ad on every exit.
     */
    private void onFinished() {
        if (!NUserData.getInstance().getFinance().isShowAd()) {
            finish();
            return;
        }

        JSONObject hash = NUserData.getInstance().getAdvertisement().getUnitInfo("package_back");
        boolean show = false;
        int limit = 3;

        // A malformed "show" value is printed and leaves show false; a malformed "limit" value
        // likewise leaves the default 3.
        if (hash.has("show")) {
            try {
                show = hash.getBoolean("show");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!show) {
            finish();
            return;
        }

        if (hash.has("limit")) {
            try {
                limit = hash.getInt("limit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (AppControl.packBackCount < limit) {
            ++AppControl.packBackCount;
            finish();
            return;
        }

        AppControl.packBackCount = 0;
        // Here the screen finishes only when showAd runs FinishCallback, after the user info is
        // refreshed.
        UserProcess.getLatestInfo(jObj -> {
            NUserData.getInstance().loadUserInfo(jObj);
            showAd(new FinishCallback(this));
        });
    }


    /**
     * Closes any open offer dialog, records the signed data, and posts the data and signature to
     * the server. Whatever the reply, the finally block sets RESULT_OK, marks hasPurchase and
     * finishes, even when "result" is false or the reply is malformed.
     */
    private void paymentPurchase(String singedData, String signature) {
        // Dismissing the dialog also marks the offer as shown on the main activity, so it is not
        // offered again after a purchase.
        if (discountPopup != null) {
            discountPopup.dismiss();
            if (NMainActivity.instance != null) {
                NMainActivity.instance.discountedShowed = true;
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("signedData", singedData);
        params.put("signature", signature);
        // Kept (status 0) until the server confirms it, for help's "check my order" to send again.
        ContentValues log = new ContentValues();
        log.put(MatDBTables.FieldPurchaseLogs.purchase.toString(), singedData);
        log.put(MatDBTables.FieldPurchaseLogs.signature.toString(), signature);
        log.put(MatDBTables.FieldPurchaseLogs.status.toString(), 0);
        MatDB.getInstance(this).insertTable(MatDBTables.TAG_TABLE_PURCHASE_LOGS, log);

        System.out.println("PURCHASE JORDAN => " + singedData + " <=> " + signature);

        // Runs asynchronously; the reply is loaded into NUserData before its fields are checked.
        SubscribeProcess.paymentPurchase(params, jObj -> {
            System.out.println("PURCHASE JORDAN => " + jObj);
            NUserData.getInstance().loadUserInfo(jObj);
            try {
                // Only a true "result" moves the local log entry to status 1 and shows the success
                // toast.
                if (jObj.getBoolean("result")) {
                    MatDB.getInstance(this).setPurchaseLogStatus(singedData, 1);
                    toast(getString(R.string.purchase_success_message));
                    AnalyticsController.getInstance().sendActionToFirebase("first_time_offer_pop_purchase");
                }

                // Returning inside try still runs the finally block, so the screen closes even
                // without analytics data.
                if (!jObj.has("analytics")) {
                    return;
                }

                JSONObject analytics = jObj.getJSONObject("analytics");
                if (analytics != null) {
                    double af_revenue = analytics.getDouble("revenue");
                    String af_content_type = analytics.getString("content_type");
                    String af_content_id = analytics.getString("content_id");
                    String af_currency = analytics.getString("currency");

                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_revenue", af_revenue);
                    eventValue.put("af_content_type", af_content_type);
                    eventValue.put("af_content_id", af_content_id);
                    eventValue.put("af_currency", af_currency);
                    // Sends an af_purchase event to AppsFlyer using the revenue, content and
                    // currency values from the server reply.
                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_purchase", eventValue);
                }
            } catch (Exception e) {
                AppUtil.printError(e);
            } finally {
                // Because this is in finally, any exception above still ends with the screen
                // closed and RESULT_OK set.
                setResult(RESULT_OK);
                hasPurchase = true;
                finish();
            }
        });
    }

    /**
     * Handles results whose intent carries the INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE
     * extras. A null intent throws inside the try block, and the exception is printed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("requestCode = " + requestCode);
        System.out.println("resultCode = " + resultCode);

        try {
            String singedData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Both values must be non-empty before the purchase is forwarded to paymentPurchase.
            if (!StringUtils.isEmpty(singedData) && !StringUtils.isEmpty(signature)) {
                paymentPurchase(singedData, signature);
            }
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    /**
     * Hides the product list and shows the empty-state layout in its place.
     */
    public void noProductFound() {
        productList.setVisibility(View.GONE);
        noProductFound.setVisibility(View.VISIBLE);
    }

    /**
     * If the main activity exists and has not shown the offer, back tries the popup, which may
     * itself close the screen. Otherwise, including when no main activity instance exists, it goes
     * straight to onFinished.
     */
    @Override
    public void onBackPressed() {
        if (NMainActivity.instance != null && !NMainActivity.instance.discountedShowed) {
            showDiscountedPopup();
        } else {
            onFinished();
        }
    }

    /**
     * One tab label. id is the pager page it selects, and the label text is set on construction.
     */
    class TabMenuItem {
        public int id;
        public String title;
        public TextView textView;

        public TabMenuItem(int id, String title, TextView textView) {
            this.id = id;
            this.title = title;
            this.textView = textView;

            this.textView.setText(title);
        }
    }

    /**
     * Keeps a row of text tabs in sync with an infinite cycle pager. A tab click moves the pager
     * to that tab's id and highlights the tab. When scrolling settles, the pager's real item is
     * mapped through indexs to choose which tab to highlight.
     */
    class TabMenu implements View.OnClickListener {
        int lastId = -1;
        /**
         * Maps pager pages 0 to 3 onto tabs 0, 1, 2 and 1, so page 3 highlights the second tab and
         * moves the pager to that tab's id.
         */
        int[] indexs = {0, 1, 2, 1};

        List<TabMenuItem> tabMenuItems = new ArrayList<>();
        HorizontalInfiniteCycleViewPager viewPager;

        /**
         * Registers itself on each label. The argument order sets the tab indexes that indexs and
         * get(0) rely on.
         */
        public TabMenu(TabMenuItem... items) {
            for (TabMenuItem item : items) {
                item.textView.setOnClickListener(this::onClick);
                tabMenuItems.add(item);
            }
        }

        /**
         * Must be called before any tab is clicked, because updateSelectedItem uses viewPager. It
         * ends by highlighting the first tab.
         */
        public void setViewPager(HorizontalInfiniteCycleViewPager viewPager) {
            this.viewPager = viewPager;
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    System.out.println();
                }

                @Override
                public void onPageSelected(int position) {
                    System.out.println();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // lastId stores the mapped tab index from indexs; the new value only picks the
                    // tab from tabMenuItems.
                    if (lastId != viewPager.getRealItem()) {
                        lastId = indexs[viewPager.getRealItem()];
                        updateSelectedItem(tabMenuItems.get(lastId));
                    }
                }
            });

            updateSelectedItem(tabMenuItems.get(0));
        }

        /**
         * Matches the clicked view by identity against each label's TextView.
         */
        @Override
        public void onClick(View view) {
            for (TabMenuItem item : tabMenuItems) {
                if (item.textView == view) {
                    updateSelectedItem(item);
                }
            }
        }

        /**
         * Colours the chosen label black and every other label #c9c9c9, and moves the pager to the
         * chosen tab's id.
         */
        private void updateSelectedItem(TabMenuItem selectedItem) {
            for (TabMenuItem item : tabMenuItems) {
                if (selectedItem == item) {
                    item.textView.setTextColor(Color.BLACK);
                    viewPager.setCurrentItem(item.id);
                } else {
                    item.textView.setTextColor(Color.parseColor("#c9c9c9"));
                }
            }
        }
    }

    /**
     * Scale factor by screen height in inches: below 3.9 gives 0.8, from 3.9 up to but not
     * including 4.3 gives 1.0, and 4.3 or more gives 1.2. For example, 4.1 in. gives 1.0.
     */
    float getMultiple(float heightInches){
        float multiple;
        if(heightInches >= 4.3f ){
            multiple = 1.2f;
        }else if(heightInches < 3.9f ){
            multiple = 0.8f;
        }else{
            multiple = 1f;
        }
        return multiple;
    }
}
