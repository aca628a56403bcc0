/*
 * Purchase screen that pairs Google Play billing through BillingProcessor with package and tariff
 * lists loaded from the server. onCreate sets up the billing processor and init wires the header,
 * pull-to-refresh and the tariff link. onResume calls makeRequest, which loads the lists, builds
 * the adapter and sizes the rows. Tapping a package stores its id in lastClickedPackageId, starts
 * a purchase or a subscription and logs the click. onActivityResult hands the signed purchase data
 * to paymentPurchase, which posts it to the server, consumes the stored package, reports analytics
 * and closes the screen with RESULT_OK.
 */
package go.dev.newui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.appsflyer.AppsFlyerLib;

import go.dev.matchandtalk.R;
import go.dev.newui.adapters.PurchaseListAdapter;
import go.dev.newui.models.ItemPack;
import go.dev.newui.models.Price;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.SubscribeProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPurchaseActivity_Old extends BaseActivity {

    private Toolbar toolbar;

    private RecyclerView listViewItem;
    private TextView txtTariff;
    private SwipeRefreshLayout swipeRefreshLayout;

    List<Price> priceList = new ArrayList<Price>();
    List<ItemPack> itemPack = new ArrayList<ItemPack>();
    /**
     * Width-to-height ratio of the package images, taken from the server list and used to derive
     * row heights.
     */
    private double itemRatio;
    NUserData nUser;
    /**
     * Mirrors the user's finance flag; makeRequest refreshes it, and the click handler reads it at
     * tap time to choose between purchase and subscribe.
     */
    boolean isSubscription;

    private BillingProcessor bp;
    private boolean readyToPurchase = false;
    /**
     * Package id of the most recent tap; paymentPurchase later consumes this id, whichever package
     * the returned purchase belongs to.
     */
    String lastClickedPackageId = "";
    PurchaseListAdapter purchaseListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nsubscribe_2);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setCurrentBackButton(findViewById(R.id.btnBack));

        nUser = NUserData.getInstance();
        // Read once here so init can pick the header text; makeRequest reads it again before each
        // load.
        isSubscription = nUser.getFinance().isSubscription();

        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Toast.makeText(this, "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16", Toast.LENGTH_SHORT).show();
        }

        bp = new BillingProcessor(this, AppParameters.PurchaseBase64EncodedPublicKey, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // Consuming right after purchase releases the product in Play billing so the same
                // package can be bought again.
                bp.consumePurchase(productId);
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                System.out.println("PURCHASE onBillingError: " + errorCode);
            }

            @Override
            public void onBillingInitialized() {
                // Set only once the billing service has finished connecting.
                readyToPurchase = true;
            }

            @Override
            public void onPurchaseHistoryRestored() {
                System.out.println("PURCHASE nPurchaseHistoryRestored");
                for (String sku : bp.listOwnedProducts())
                    System.out.println("PURCHASE Owned Managed Product: " + sku);
                for (String sku : bp.listOwnedSubscriptions())
                    System.out.println("PURCHASE Owned Subscription: " + sku);
            }
        });

        bp.initialize();

        init();
    }

    private void init() {

        TextView txtHeader = findViewById(R.id.txtHeader);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        txtTariff = findViewById(R.id.txtTariff);

        swipeRefreshLayout.setOnRefreshListener(() -> makeRequest());

        // An already subscribed user gets the coin-purchase title; everyone else gets the
        // subscription title.
        if (isSubscription) {
            txtHeader.setText(getString(R.string.purchase_title_get_coint));
        } else {
            txtHeader.setText(getString(R.string.purchase_title_subscription));
        }

        txtTariff.setOnClickListener(v -> {

            Bundle bundle = new Bundle();
            // Passes whatever the latest makeRequest loaded into priceList; before the first
            // response arrives the list is empty.
            bundle.putSerializable("data",(Serializable) priceList);
            startActivity(NPriceListActivity.class,bundle);
        });

    }

    private void makeRequest() {

        isSubscription = nUser.getFinance().isSubscription();

        SubscribeProcess.paymentList(isSubscription,response -> {

            nUser.loadUserInfo(response);

            itemPack.clear();

            try {

                // Subscribers are offered packages from "packList", non-subscribers plans from
                // "subsList".
                JSONArray arrayPack = response.getJSONArray(isSubscription ? "packList" : "subsList");

                for (int i = 0; i < arrayPack.length(); i++) {
                    JSONObject obj = (JSONObject) arrayPack.get(i);


                    // Each pass overwrites itemRatio, so the value from the last element of the
                    // array is the one used for sizing.
                    itemRatio = obj.getDouble("itemRatio");

                }


                purchaseListAdapter = new PurchaseListAdapter(this, isSubscription? R.layout.row_purchase_item : R.layout.row_purchase_sub_item , itemPack, packageId -> {
                    lastClickedPackageId = packageId;


                    // 0 means a one-time token purchase through bp.purchase, 1 a subscription
                    // through bp.subscribe; the same code is sent as "type" in the click log.
                    int preferType = isSubscription ? 0 : 1; // 0 token , 1 subscription

                    if(preferType == 0) {
                        bp.purchase(this, packageId);
                    }else {
                        bp.subscribe(this, packageId);
                    }

                    Map map = new HashMap();
                    map.put("type", String.valueOf(preferType));
                    map.put("item", packageId);

                    SubscribeProcess.paymentClickLog(map, null);

                });


                priceList.clear();

                JSONArray priceArray = response.getJSONArray("tariffList");
                for (int i = 0; i < priceArray.length(); i++) {
                    Price priceObj = new Price();

                    JSONObject obj = priceArray.getJSONObject(i);

                    priceObj.key = obj.getString("name");
                    priceObj.value = obj.getString("value");

                    priceList.add(priceObj);
                }

                int newWidth = listViewItem.getWidth() ;


                // Height keeps the server ratio at the list width, e.g. width 1080 and itemRatio
                // 2.0 give 540; with itemRatio 0.0 the double division yields Infinity and the int
                // cast gives Integer.MAX_VALUE.
                int imageHeight = (int) (((double) newWidth) / itemRatio);

                purchaseListAdapter.setWidth(newWidth );
                purchaseListAdapter.setImageHeight(imageHeight);

                int totalHeight = imageHeight * itemPack.size();

                if(isSubscription) {
                    int safeHeight = swipeRefreshLayout.getHeight();

                    // Vertical list only: if the rows would overflow the refresh layout they are
                    // shrunk to share its height, e.g. 3 rows of 540 = 1620 against 1500 become
                    // 500 each.
                    if(totalHeight >= safeHeight) {

                        imageHeight = safeHeight / itemPack.size();
                    }

                    purchaseListAdapter.setImageHeight(imageHeight);
                }else {

                    View root = findViewById(R.id.root);
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) listViewItem.getLayoutParams();

                    // Non-subscribers get a horizontal strip one third of the root height, e.g. a
                    // root of 1800 gives 600.
                    params.height = (int)(root.getHeight() / 3f);
                    listViewItem.setLayoutParams(params);
                }

                RecyclerView.LayoutManager mLayoutManager = !isSubscription ? new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false) : new LinearLayoutManager(getApplicationContext()) ;

                listViewItem.setLayoutManager(mLayoutManager);
                listViewItem.setItemAnimator(new DefaultItemAnimator());
                listViewItem.setAdapter(purchaseListAdapter);

            } catch (JSONException e) {
                AppUtil.printError(e);
            } finally {
                // loadUserInfo above may have changed the finance data, so the flag is re-read;
                // the click handler uses this value, not the one the list was built with.
                isSubscription = nUser.getFinance().isSubscription();
                // In finally so the refresh spinner stops even when parsing fails.
                swipeRefreshLayout.setRefreshing(false);
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        try {

            // A null result intent makes getStringExtra throw, which the catch below absorbs, so
            // cancelled flows do nothing.
            String signedData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // The server call is made only when both the purchase data and its signature are
            // present and non-empty.
            if(!StringUtils.isEmpty(signedData) && !StringUtils.isEmpty(signature)) {
                paymentPurchase(signedData, signature);
            }

        }catch (Exception ex) {
            AppUtil.printError(ex);
        }

    }

    private void paymentPurchase(String signedData, String signature) {

        Map map = new HashMap();
        map.put("signedData", signedData);
        map.put("signature", signature);

        System.out.println("PURCHASE ALEX => " + signedData + " <=> " + signature);

        SubscribeProcess.paymentPurchase(map,response -> {

            // Consumed after the server has answered, so the product stays owned until the
            // purchase is recorded.
            bp.consumePurchase(lastClickedPackageId);
            System.out.println("PURCHASE ALEX => " + response);

            NUserData.getInstance().loadUserInfo(response);

            try {

                // The success toast appears only when the server reports "result" as true.
                if (response.getBoolean("result"))
                    toast(getString(R.string.purchase_success_message));

                // Optional server block mapped onto AppsFlyer's af_ purchase keys; a missing field
                // throws and is logged, skipping the event.
                if(response.has("analytics")) {
                    JSONObject analyticsObject = response.getJSONObject("analytics");

                    double price = analyticsObject.getDouble("revenue");
                    String content_type = analyticsObject.getString("content_type");
                    String content_id = analyticsObject.getString("content_id");
                    String currency = analyticsObject.getString("currency");

                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_revenue", price);
                    eventValue.put("af_content_type", content_type);
                    eventValue.put("af_content_id", content_id);
                    eventValue.put("af_currency", currency);

                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_purchase", eventValue);
                }

            } catch (Exception e) {
                AppUtil.printError(e);
            } finally {

                // Runs in finally, so the caller always gets RESULT_OK and the screen closes,
                // whether or not the server confirmed the purchase.
                setResult(RESULT_OK);

                finish();
            }

        });
    }


    @Override
    protected void onResume() {

        // Reloads the lists on every resume, including the first one after onCreate and the return
        // from the price list screen.
        AnalyticsController.getInstance().sendActionToFirebase("Purchase Screen");

        makeRequest();

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection opened in onCreate; the null check covers a destroy
        // before it was created.
        if (bp != null) {
            bp.release();
        }

        super.onDestroy();
    }
}
