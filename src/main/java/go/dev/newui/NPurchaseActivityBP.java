/*
 * Shows a purchase screen for coin packages or subscriptions and sends each purchase through the
 * in-app billing library. onCreate builds the views and asks BillingSingleton to load its data.
 * onResume re-reads the finance flag from NUserData and fills either a vertical single-package
 * list or a horizontal package grid. init creates the BillingProcessor that the purchase calls
 * use. The result comes back in onActivityResult; its signed data goes to the server through
 * SubscribeProcess, whose reply updates the user, is reported to analytics and closes the screen.
 * Leaving may first offer a discounted package, guarded by flags shared with NMainActivity.
 */
package go.dev.newui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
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

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

import go.dev.BillingSingleton;
import go.dev.matchandtalk.R;
import go.dev.newui.adapters.CustomPagerNewNewAdapter;
import go.dev.newui.adapters.NPackageSingleNewAdapter;
import go.dev.newui.models.ItemPack;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.SubscribeProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.CustomDialog;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NPurchaseActivityBP extends BaseActivity {

    /**
     * Assigned in onCreate, so it refers to the most recently created instance of this screen.
     */
    public static NPurchaseActivityBP activityInstance;

    /**
     * Read in onCreate and again on every onResume. True shows the single-package list and buys
     * with bp.purchase; false shows the package grid and buys with bp.subscribe.
     */
    boolean isSubscription;
    NUserData nUser;

    private Toolbar toolbar;

    public RelativeLayout productList;
    public LinearLayout noProductFound;

    public List<ItemPack> packageList;
    public CustomPagerNewNewAdapter adapter;
    public RecyclerView packagesRecyclerView;
    public static LinearLayout loadingContainer;
    /**
     * The package highlighted in the grid. choosePackage treats a second tap on this same package
     * as a purchase request.
     */
    public ItemPack selectedPackage;
    public Button btn_buy;
    private RecyclerView recyclerView;

    public TextView reloadActivity;

    /**
     * Filled by showDiscountedPopup from the user's finance data. purchaseDiscounted later reads
     * discountedPackageId.
     */
    public JSONObject discountedPackage;
    public String discountedPackageId;
    public ItemPack discountedPackageItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nsubscribe_2020_05);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);


        loadingContainer = findViewById(R.id.loadingContainer);
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation_infinity);
        ImageView imgLoading = findViewById(R.id.imgLoading);
        imgLoading.setAnimation(myAnim);

        ImageView btnClose = findViewById(R.id.btnBack);
        // Both close buttons go through showDiscountedPopup, which either shows the discount
        // dialog or finishes the screen.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscountedPopup();
            }
        });
        ImageView btnClose2 = findViewById(R.id.btnBack2);
        btnClose2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscountedPopup();
            }
        });

        activityInstance = this;
        nUser = NUserData.getInstance();
        isSubscription = nUser.getFinance().isSubscription();

        // An unavailable billing service only produces a toast; setup still continues.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Toast.makeText(this, "In-app billing service is unavailable, please upgrade Android Market/Play to" +
                    " version >= 3.9.16", Toast.LENGTH_SHORT).show();
        }

        // The views must exist before the data request below, because results from
        // BillingSingleton are applied to these fields.
        initViews();
        BillingSingleton.getInstance().getDatas(true);
    }

    public void initViews() {
        productList = findViewById(R.id.productList);
        productList.setVisibility(View.VISIBLE);
        noProductFound = findViewById(R.id.noProductFound);
        noProductFound.setVisibility(View.GONE);


        reloadActivity = findViewById(R.id.reloadActivity);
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
        int deviceHeight = dm.heightPixels;
        int deviceWidth = dm.widthPixels;

        // Keeps a 375:287 aspect ratio at full screen width. For example, 1080 px wide gives
        // 1080*287/375 = 826 px, since integer division drops the .56.
        newImageHeight = deviceWidth * 287 / 375;
        newImageWidth = deviceWidth;


        customCarouselView = findViewById(R.id.customCarouselView);
        customCarouselView.setViewListener(viewListener);
        // The page counts match the branches in viewListener (positions 0 to 5) and
        // viewListenerSingle (0 to 4).
        customCarouselView.setPageCount(6);

        customCarouselViewSingle = findViewById(R.id.customCarouselViewSingle);
        customCarouselViewSingle.setViewListener(viewListenerSingle);
        customCarouselViewSingle.setPageCount(5);
        txtTariff = findViewById(R.id.txtTariff);

        // When the flag is set, the single-package card list is used. Its adapter is attached
        // later, in fillPackagePage.
        if (isSubscription) {
            findViewById(R.id.layout_subscription).setVisibility(View.GONE);
            findViewById(R.id.layout_single).setVisibility(View.VISIBLE);
            recyclerView = findViewById(R.id.recycler_view);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(instance, 1);
            gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
            gridLayoutManager.scrollToPosition(0);
            recyclerView.setLayoutManager(gridLayoutManager);


        } else {
            findViewById(R.id.layout_subscription).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_single).setVisibility(View.GONE);
            try {
                TextView txtSubsinfo = findViewById(R.id.txtSubsinfo);
                // Footer text comes from the subscription info JSON; a missing "footer" key is
                // only printed.
                txtSubsinfo.setText(BillingSingleton.getInstance().getSubsinfo().getString("footer"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        txtTariff.setOnClickListener(v -> {
            Bundle data = new Bundle();
            // The price list is passed as a Serializable extra, so it is cast without any check of
            // its runtime type.
            data.putSerializable("data", (Serializable) BillingSingleton.getInstance().getPriceList());
            startActivity(NPriceListActivity.class, data);
        });
    }

    /**
     * Resets the visible layout and creates the BillingProcessor. When the flag is clear, this
     * reads adapter.getItemCount(), so fillPackagePage must already have built the adapter. bp is
     * assigned only here, so purchases need init to have run first.
     */
    public void init() {
        productList.setVisibility(View.VISIBLE);
        noProductFound.setVisibility(View.GONE);

        if (isSubscription) {
            findViewById(R.id.layout_subscription).setVisibility(View.GONE);
            findViewById(R.id.layout_single).setVisibility(View.VISIBLE);
            // Guards against building a second layout manager when initViews already set one up.
            if (recyclerView == null) {
                recyclerView = findViewById(R.id.recycler_view);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(instance, 1);
                gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
                gridLayoutManager.scrollToPosition(0);
                recyclerView.setLayoutManager(gridLayoutManager);
            }

        } else {
            findViewById(R.id.layout_subscription).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_single).setVisibility(View.GONE);
            try {
                TextView txtSubsinfo = findViewById(R.id.txtSubsinfo);
                txtSubsinfo.setText(BillingSingleton.getInstance().getSubsinfo().getString("footer"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        bp = new BillingProcessor(this, AppParameters.PurchaseBase64EncodedPublicKey, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                System.out.println("BillingProcessor onPurchaseHistoryRestored: " + details);
                // Every purchased product is consumed at once, so the same product id can be
                // bought again.
                bp.consumePurchase(productId);
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                System.out.println("BillingProcessor onBillingError = " + errorCode);
            }

            @Override
            public void onBillingInitialized() {

                // Only lists the owned products and subscriptions to the log; any exception is
                // caught so that initialization still logs its finish.
                try {
                    List<String> list = bp.listOwnedProducts();//product
                    for (String string : list) {
                        System.out.println("PURCHASE Owned Managed Product: " + string);
                    }
                    list = bp.listOwnedSubscriptions();//subs
                    for (String string : list) {
                        System.out.println("PURCHASE Owned Subscription: " + string);
                    }

                } catch (Exception e) {
                    System.out.println("e.getMessage() = " + e.getMessage());
                }

                System.out.println("BillingProcessor onBillingInitialized");
            }

            @Override
            public void onPurchaseHistoryRestored() {
                System.out.println("PURCHASE nPurchaseHistoryRestored");
                List<String> list = bp.listOwnedProducts();//in app
                for (String string : list) {
                    System.out.println("PURCHASE Owned Managed Product: " + string);
                }
                list = bp.listOwnedSubscriptions();//subs
                for (String string : list) {
                    System.out.println("PURCHASE Owned Subscription: " + string);
                }
            }
        });

        // No callback above fires before initialize is called.
        bp.initialize();

        if (!isSubscription) {
            btn_buy.setVisibility(View.VISIBLE);
            // An empty package grid hides the buy button.
            if (adapter.getItemCount() < 1) {
                btn_buy.setVisibility(View.GONE);
            }
        }
    }

    private void makeRequest() {
        // The flag is re-read on each resume, so a change in the user's finance data switches the
        // layout used by fillPackagePage.
        isSubscription = nUser.getFinance().isSubscription();
        fillPackagePage(BillingSingleton.getInstance().getAvailablePackageList(isSubscription));

    }

    /**
     * Stores the list and attaches an adapter. The grid adapter is built only once, from the first
     * list passed, and later calls reuse it. The single list gets a new adapter on every call.
     */
    void fillPackagePage(List<ItemPack> list) {
        packageList = list;

        if (!isSubscription) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Converts the screen height to inches. For example, 2340 px at density 2.75 gives
            // 2.75*160 = 440 dpi and 2340/440 ≈ 5.32 in, so getMultiple returns 1.2.
            int densityDpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
            float heigth = ((float) metrics.heightPixels / (float) densityDpi);
            float mRatio = getMultiple(heigth);

            packagesRecyclerView = findViewById(R.id.view_pager);


            if (adapter == null)
                adapter = new CustomPagerNewNewAdapter(this, list, getMultiple(heigth), pack -> choosePackage(pack));

            // The first suggested package is preselected only when nothing is chosen yet and its
            // price is not empty. Any exception here, such as an index past the end of an empty
            // list, is swallowed and leaves nothing selected.
            if (list != null && selectedPackage == null)
                try {
                    if (list.get(adapter.getFirstSelection()) != null)
                        if (!list.get(adapter.getFirstSelection()).getPrice().equals("")) {
                            choosePackage(list.get(adapter.getFirstSelection()));
                        }
                } catch (Exception e) {

                }

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

            if (packagesRecyclerView != null) {
                // getPackagesLayout reads adapter.getItemCount(), so the adapter has to exist
                // before this call.
                packagesRecyclerView.setLayoutManager(getPackagesLayout());
                packagesRecyclerView.setItemAnimator(new DefaultItemAnimator());
                packagesRecyclerView.setAdapter(adapter);
            }
            // When a package is already selected, choosePackage has already refreshed the adapter.
            if (adapter != null && selectedPackage == null)
                adapter.notifyDataSetChanged();

        } else {
            // A tap on a single card buys immediately, with no separate selection step.
            if (recyclerView != null)
                recyclerView.setAdapter(new NPackageSingleNewAdapter(list, R.layout.row_package_single_card_new,
                        pack -> buyPackage(pack)));
        }
    }

    /**
     * Builds a single-row grid where the selected package is wider. Each item gets 13 spans; the
     * selected one takes 15 and each other one 12. With 3 items: 39 spans, and 15+12+12 = 39 fits
     * one row. With 4 items: 52 spans, and 15+36 = 51 fits. An empty adapter falls back to 3
     * items.
     */
    private RecyclerView.LayoutManager getPackagesLayout() {
        int itemCount = 3;
        if (adapter.getItemCount() > 0)
            itemCount = adapter.getItemCount();
        int sizeSelected = 15;
        int sizeNonSelected = 12;
        int spansPerItem = 13;
        GridLayoutManager manager = new GridLayoutManager(this, itemCount * spansPerItem);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup reads adapter.selectedPosition each time layout runs, so
                // notifyDataSetChanged after a new selection resizes the cells.
                if (position == adapter.selectedPosition)
                    return sizeSelected;
                else
                    return sizeNonSelected;
            }
        });
        return manager;
    }

    /**
     * A first tap selects a package and updates the buy button label. A tap on the package that is
     * already selected starts the purchase instead.
     */
    void choosePackage(ItemPack selected) {

        if (selectedPackage != null && selectedPackage.equals(selected)) {
            purchasePackage();
            return;
        }
        selectedPackage = selected;


        // DecimalFormat "##.00" always prints two decimals: 9.5 becomes "9.50" and 0.99 becomes
        // ".99".
        String btnText = getString(R.string.product_list_buy) + " "
                + selected.getCurrency() + new DecimalFormat("##.00").format(selected.getPriceValue());

        btn_buy.setText(btnText);

        if (adapter != null)
            adapter.notifyDataSetChanged();


    }

    public void purchasePackage() {
        buyPackage(selectedPackage);
    }

    /**
     * Skips the purchase and closes the screen when the discount has already been shown on
     * NMainActivity or the user's finance data disables it. Otherwise it subscribes to the
     * discounted id and logs the click with type "1".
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

        // Recorded so that paymentPurchase consumes this id once the server confirms the purchase.
        lastClickedPackageId = discountedPackageId;
        bp.subscribe(NPurchaseActivityBP.this, discountedPackageId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "1");
        params.put("item", discountedPackageId);
        SubscribeProcess.paymentClickLog(params, null);
    }

    /**
     * The last product id sent to billing, read by paymentPurchase for consumption. It starts out
     * empty.
     */
    String lastClickedPackageId = "";

    /**
     * Does nothing for a null package, for example when the buy button is pressed before any
     * selection. The click log sends type 0 for bp.purchase and 1 for bp.subscribe.
     */
    void buyPackage(ItemPack itemPackage) {

        if (itemPackage != null) {
            lastClickedPackageId = itemPackage.getId();
            int purchaseType = 0;
            if (isSubscription) {
                purchaseType = 0;
                bp.purchase(this, itemPackage.getId());
            } else {
                purchaseType = 1;
                bp.subscribe(NPurchaseActivityBP.this, itemPackage.getId());
            }
            // Read by onDestroy to choose which page-closed analytics event to send.
            packageClicked = true;

            Map<String, String> params = new HashMap<String, String>();
            params.put("type", String.valueOf(purchaseType));
            params.put("item", itemPackage.getId());
            SubscribeProcess.paymentClickLog(params, null);
        }
    }


    /**
     * Marks the discount as shown on NMainActivity, so that later back presses and close taps skip
     * it, and then finishes the screen.
     */
    public void hideDiscountedPopup() {
        if (NMainActivity.instance != null) {
            NMainActivity.instance.discountedShowed = true;
        }
        NPurchaseActivityBP.this.finish();
    }

    public CustomDialog discountPopup;

    /**
     * Finishes the screen instead of showing the dialog in any of these cases: the dialog was
     * already shown since the last resume, the flag is set, NMainActivity already showed the
     * discount, or the grid is empty. Otherwise it builds the dialog values from the discounted
     * package and its store listing.
     */
    public void showDiscountedPopup() {
        if (discountPopupOnceShowed || isSubscription ||
                (NMainActivity.instance != null && NMainActivity.instance.discountedShowed) ||
                (adapter != null && adapter.getItemCount() < 1)) {
            hideDiscountedPopup();
            return;
        }
        // Set before the finance check, so a second close tap during the same visit finishes the
        // screen.
        discountPopupOnceShowed = true;

        if (!nUser.getFinance().isShowDiscounted()) {
            hideDiscountedPopup();
            return;
        }

        JSONObject values = new JSONObject();
        discountedPackage = nUser.getFinance().getDiscountedPackage();

        // Without a BillingProcessor, or on a JSON error partway through, the dialog is still
        // shown, with whatever values were filled so far.
        if (bp != null) {
            try {
                discountedPackageId = discountedPackage.getString("id");

                SkuDetails skuDetails = bp.getSubscriptionListingDetails(discountedPackageId);
                double offerPrice = skuDetails.priceValue;
                int coinCount = Integer.parseInt(discountedPackage.getString("coins"));
                double unitPrice = BillingSingleton.getInstance().subUnitPrice;
                double financialSaving = 0;
                // The saving is a percentage of the unit price. For example, unit price 10 and
                // offer 7.5 give (10-7.5)/10*100 = 25, shown as "%25". Equal prices give 0.
                if (unitPrice != offerPrice)
                    financialSaving = (unitPrice - offerPrice) / unitPrice * 100;
                else
                    financialSaving = 0;

                values.put("sku", discountedPackage.getString("id"));
                values.put("discountValue", "%" + new DecimalFormat("##").format(financialSaving));
                values.put("plusCoins", discountedPackage.getString("coins"));
                String currency = AppUtil.getCurrencySymbol(skuDetails.currency);
                String months = getResources().getString(R.string.month);
                // "##.##" drops trailing zeros, so 7.50 shows as "7.5" and 7.00 as "7", followed
                // by "/" and the month string.
                values.put("monthlyPrice", currency + new DecimalFormat("##.##").format(skuDetails.priceValue) + "/" + months);
                JSONObject jsonInfo = BillingSingleton.getInstance().getSubsinfo();
                values.put("infoText", discountedPackage.getString("info"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        discountPopup = new CustomDialog(BaseActivity.instance, R.layout.dialog_discounted_package,
                "discountedPackage", values);
        discountPopup.show();
    }


    private BillingProcessor bp;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passing the result to super first lets the base activity see it as well.
        super.onActivityResult(requestCode, resultCode, data);

        System.out.println("requestCode = " + requestCode);
        System.out.println("resultCode = " + resultCode);
        try {

            // A null data intent throws inside this try and is reported through AppUtil.printError
            // without reaching the server call.
            String signedData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // The server is called only when both the purchase data and the signature are present
            // and non-empty.
            if (!StringUtils.isEmpty(signedData) && !StringUtils.isEmpty(signature))
                paymentPurchase(signedData, signature);

        } catch (Exception e) {
            AppUtil.printError(e);
        }

    }

    /**
     * Sends the signed purchase to the server. The callback consumes the product, reloads the user
     * from the reply, and reports analytics before closing.
     */
    private void paymentPurchase(String signedData, String signature) {
        // An open discount dialog is dismissed and the discount marked as shown, so it is not
        // offered again after a purchase.
        if (discountPopup != null) {
            discountPopup.dismiss();
            if (NMainActivity.instance != null)
                NMainActivity.instance.discountedShowed = true;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("signedData", signedData);
        params.put("signature", signature);

        System.out.println("PURCHASE DEV => " + signedData + " <=> " + signature);
        SubscribeProcess.paymentPurchase(params, object -> {
            // Consumes lastClickedPackageId before the reply's "result" is checked, so the
            // consumption does not depend on success.
            bp.consumePurchase(lastClickedPackageId);
            System.out.println("PURCHASE DEV => " + object);
            NUserData.getInstance().loadUserInfo(object);
            try {
                if (object.getBoolean("result")) {
                    toast(getString(R.string.purchase_success_message));
                    AnalyticsController.getInstance().sendActionToFirebase("first_time_offer_pop_purchase");
                }
                // Revenue, content type, content id and currency from the reply's "analytics"
                // object are forwarded as an AppsFlyer purchase event. Any missing key throws and
                // is only printed.
                if (object.has("analytics")) {
                    JSONObject analytics = object.getJSONObject("analytics");
                    if (analytics != null) {
                        double revenue = analytics.getDouble("revenue");
                        String content_type = analytics.getString("content_type");
                        String content_id = analytics.getString("content_id");
                        String currency = analytics.getString("currency");


                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put(AFInAppEventParameterName.REVENUE, revenue);
                        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, content_type);
                        eventValue.put(AFInAppEventParameterName.CONTENT_ID, content_id);
                        eventValue.put(AFInAppEventParameterName.CURRENCY, currency);
                        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);

                    }
                }
            } catch (Exception ex) {
                AppUtil.printError(ex);
            } finally {
                setResult(RESULT_OK);

                hasPurchase = true;
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // The event names are chosen from the flag value left by the previous load; makeRequest
        // refreshes it just after.
        AnalyticsController.getInstance().sendActionToFirebase(isSubscription ? "iap_page_open" : "subscription_page_open");
        AnalyticsController.getInstance().sendActionToFirebaseWithFirst(isSubscription ? "iap_page_first_open" : "subscription_page_first_open");

        makeRequest();
        System.out.println("purchase_on_resume");
        // Resetting this on every resume lets the discount dialog appear again after the screen
        // comes back to the foreground.
        discountPopupOnceShowed = false;
        super.onResume();
    }


    public boolean discountPopupOnceShowed = false;

    /**
     * Scales by densityDpi/160. For example, at 480 dpi the factor is 3, so 10 dp gives 30 px.
     * convertPixelsToDp below divides by the same factor.
     */
    public float convertDpToPixel(float f) {
        return f * ((float) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public float convertPixelsToDp(float f) {
        return f / ((float) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Releases the billing connection. Without a purchase, it sends one of two "closed" events,
     * depending on whether a package was clicked, before clearing hasPurchase.
     */
    @Override
    public void onDestroy() {
        if (bp != null)
            bp.release();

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
     * Swaps the product list for the empty-state view. Its reload text calls
     * BillingSingleton.getDatas again.
     */
    public void noProductFound() {
        productList.setVisibility(View.GONE);
        noProductFound.setVisibility(View.VISIBLE);
    }

    public boolean hasPurchase = false;
    public boolean packageClicked = false;

    /**
     * The first back press while NMainActivity has not shown the discount goes to
     * showDiscountedPopup. That method may still finish the screen when its own conditions fail.
     */
    @Override
    public void onBackPressed() {
        if (NMainActivity.instance != null && !NMainActivity.instance.discountedShowed) {
            showDiscountedPopup();
        } else
            super.onBackPressed();
    }



    /**
     * Links text tabs to an infinite cycle pager. Tapping a tab selects its page, and settling on
     * a page highlights its tab. setViewPager must run before any tab tap, because
     * updateSelectedItem calls viewPager.
     */
    class TabMenu implements View.OnClickListener {

        HorizontalInfiniteCycleViewPager viewPager;
        List<TabMenuItem> tabMenuItems = new ArrayList<>();
        int lastId = -1;
        /**
         * Maps the pager's real item to a tab index, so the real item must stay between 0 and 3.
         * Item 3 maps back to tab 1, and items 1 and 3 both highlight the same tab.
         */
        int[] indexs = {0, 1, 2, 1};

        public TabMenu(TabMenuItem... items) {
            for (TabMenuItem tabMenuItem : items) {
                // Every tab's text view shares this one listener; onClick finds the tab by
                // comparing view identity.
                tabMenuItem.textView.setOnClickListener(this::onClick);
                tabMenuItems.add(tabMenuItem);
            }
        }


        public void setViewPager(HorizontalInfiniteCycleViewPager viewPager) {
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
                    // Only a change of real item updates the highlight. lastId stores the mapped
                    // tab index, not the real item.
                    if (lastId != viewPager.getRealItem()) {
                        lastId = indexs[viewPager.getRealItem()];
                        updateSelectedItem(tabMenuItems.get(lastId));
                    }
                }
            });
            // Highlights the first tab and moves the pager to its id when the pager is attached.
            updateSelectedItem(tabMenuItems.get(0));
        }

        @Override
        public void onClick(View v) {
            for (TabMenuItem tabMenuItem : tabMenuItems) {
                if (tabMenuItem.textView == v) {
                    updateSelectedItem(tabMenuItem);
                }
            }
        }


        /**
         * Colors the chosen tab black and the rest light grey, and moves the pager to the chosen
         * tab's id.
         */
        private void updateSelectedItem(TabMenuItem item) {
            for (TabMenuItem tabMenuItem : tabMenuItems) {
                if (item == tabMenuItem) {
                    tabMenuItem.textView.setTextColor(Color.parseColor("#000000"));
                    viewPager.setCurrentItem(tabMenuItem.id);
                } else
                    tabMenuItem.textView.setTextColor(Color.parseColor("#c9c9c9"));
            }

        }


    }

    /**
     * Holds a tab's pager page id, title and text view; the constructor writes the title into the
     * view.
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
     * Maps screen height in inches to a scale factor for the package adapter: 4.3 and above gives
     * 1.2, below 3.9 gives 0.8, and the range in between gives 1.0. For example, 4.0 in gives 1.0.
     */
    float getMultiple(float heightInches) {
        float newMultiple = 1.0f;
        if (heightInches >= 4.3f) {
            newMultiple = 1.2f;
        } else if (heightInches < 3.9f) {
            newMultiple = 0.8f;

        } else {
            newMultiple = 1.0f;
        }

        return newMultiple;
    }


    TabMenu tabMenu;
    int newImageWidth;
    int newImageHeight;
    CarouselView customCarouselView, customCarouselViewSingle;
    private TextView txtTariff;
    /**
     * Inflates one feature slide for each position from 0 to 5. Any other position returns the
     * layout with no image or text set.
     */
    ViewListener viewListener = new ViewListener() {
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

    ViewListener viewListenerSingle = new ViewListener() {
        @Override
        public View setViewForPosition(int position) {
            View customView = getLayoutInflater().inflate(R.layout.package_view_item_single, null);
            ImageView singleSlideBg = customView.findViewById(R.id.singleSlideBg);
            ImageView singleSlideIcon = customView.findViewById(R.id.singleSlideIcon);
            TextView singleSlideText = customView.findViewById(R.id.singleSlideText);

            // Defaults are those of position 0, and they also cover any position outside 1 to 4.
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


}
