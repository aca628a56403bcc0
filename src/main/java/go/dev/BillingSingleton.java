/*
 * Loads the app's coin-pack and subscription catalogue from the server and prices it through
 * Google Play Billing, as one process-wide instance. getDatas, started by the constructor,
 * requests the pack list and then the subscription and tariff lists, filling sorted ItemPack lists
 * and a shared id set. setBillingClient then takes one of those lists and asks the BillingClient
 * for store details of its ids. Its async reply writes price, currency and period into the same
 * ItemPack objects, derives unit prices and discount ratios, and calls the listener. Only packs
 * already loaded by getDatas are priced, so an empty list yields an empty query.
 */
package go.dev;

import android.util.Log;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import go.dev.newui.NPurchaseActivity;
import go.dev.newui.models.ItemPack;
import go.dev.newui.models.Price;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.SubscribeProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingSingleton {

    /**
     * Created eagerly when the class is first loaded, so the server fetch in the constructor
     * starts at that moment.
     */
    private static final BillingSingleton ourInstance = new BillingSingleton();
    /**
     * Static and never reset: if no reference pack gets store details in a later run, the discount
     * loop keeps using the value from an earlier run, or 0.0 if none ever ran.
     */
    public static double singleUnitPrice = 0.0d;
    public static double subUnitPrice = 0.0;
    private static final String BILLING_TAG = "BILLINGV3";
    /**
     * Holds each id already added to a list, mapped to 1. The set is shared by both replies, so an
     * id already taken from the pack list is skipped when it appears in the subscription list.
     */
    public JSONObject productList;
    /**
     * Size of the list priced by the latest setBillingClient call. The reply loop compares its
     * counter against it.
     */
    public static int productCount = 0;
    OnReadyPackageDataListener listener;
    private List<Price> priceList = new ArrayList<>();
    private List<ItemPack> subsicriptionList = new ArrayList<>();
    private List<ItemPack> singleList = new ArrayList<>();
    /**
     * Maps each store product id to its SkuDetails object. It is replaced at the start of every
     * setBillingClient call and filled only when the async reply arrives, so until then
     * getGoogleProductsDetail returns an empty object.
     */
    private JSONObject googleProductsDetail = new JSONObject();
    private JSONObject subsinfo = new JSONObject(), packinfo = new JSONObject();

    public static BillingSingleton getInstance() {
        return ourInstance;
    }

    private BillingSingleton() {
        getDatas();
    }

    public JSONObject getGoogleProductsDetail() {
        return googleProductsDetail;
    }

    public void setBillingClient(BillingClient billingClient, OnReadyPackageDataListener _listener) {
        listener = _listener;
        // The flag takes isSubscription() as it stands: true selects singleList and an INAPP
        // query, false selects the subscription list and a SUBS query.
        boolean isSingle = NUserData.getInstance().getFinance().isSubscription();
        List<ItemPack> list = getAvailablePackageList(isSingle);
        productCount = list.size();
        ArrayList<String> productIds = new ArrayList<>();
        for (ItemPack pack : list) {
            productIds.add(pack.getId());
        }
        // The purchase screen's discount offer is sold through the same store details.
        if (!isSingle && NUserData.getInstance().getFinance().isShowDiscounted())
            productIds.add(NUserData.getInstance().getFinance().getDiscountedPackage().optString("id"));
        googleProductsDetail = new JSONObject();
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(productIds).setType(isSingle ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS);
        // The pack objects are the ones held in singleList or subsicriptionList, so every setter
        // below changes those lists in place.
        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A null or empty reply reports no_product_found, tells the purchase screen and
                // skips the listener.
                if (skuDetailsList == null || skuDetailsList.size() <= 0) {
                    AnalyticsController.getInstance().sendActionToFirebase("no_product_found");
                    NPurchaseActivity.activityInstance.noProductFound();
                    return;
                }
                for (SkuDetails skuDetails : skuDetailsList) {
                    Log.d(BILLING_TAG, "detail: " + skuDetails);
                    try {
                        googleProductsDetail.put(skuDetails.getSku(), skuDetails);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only if every put above threw, leaving the map empty despite a non-empty
                // reply.
                if (googleProductsDetail.length() < 1) {
                    AnalyticsController.getInstance().sendActionToFirebase("no_product_found");
                    NPurchaseActivity.activityInstance.noProductFound();
                    return;
                }
                int success_ = 0;
                int iterator = 0;
                // Packs with no store details, or whose lookup throws, are logged to analytics and
                // skipped, so they keep empty price fields.
                for (ItemPack pack : list) {
                    SkuDetails s = null;
                    if (googleProductsDetail.has(pack.getId())) {
                        try {
                            s = (SkuDetails) googleProductsDetail.get(pack.getId());
                            success_++;
                        } catch (JSONException e) {
                            AnalyticsController.getInstance().sendActionToFirebase("product_detail_could_not", "pid", pack.getId());
                            e.printStackTrace();
                            continue;
                        }
                    } else {
                        AnalyticsController.getInstance().sendActionToFirebase("product_detail_not_exists", "pid", pack.getId());
                        continue;
                    }
                    if (s != null) {
                        pack.setPrice(s.getPrice());
                        pack.setCurrency(AppUtil.getCurrencySymbol(s.getPriceCurrencyCode()));
                        // Micros are millionths of the currency unit: 4990000 becomes 4.99.
                        pack.setPriceValue(s.getPriceAmountMicros() / 1000000.0);
                        if (!isSingle)
                            pack.setPeriod(ItemPack.Period.getPeriod(s.getSubscriptionPeriod()));
                    } else
                        pack.setPeriod(ItemPack.Period.NONE);

                    // The reference pack defines the unit price that discounts are measured against
                    if (pack.isReferencePack()) {
                        // Example: a reference single pack of 100 coins at 1.99 gives 0.0199 per
                        // coin. A reference 1-month subscription at 9.99 gives 9.99 per month.
                        if (isSingle)
                            singleUnitPrice = (s.getPriceAmountMicros() / 1000000.0) / (double) pack.getCoins();
                        else
                            subUnitPrice = (s.getPriceAmountMicros() / 1000000.0) / (double) pack.getPeriod().getMonth();
                    }
                    iterator++;
                    // The counter grows only for packs that were not skipped, so it equals
                    // productCount only when every pack got details.
                    if (iterator == productCount) {
                        if (NPurchaseActivity.loadingContainer != null)
                            NPurchaseActivity.loadingContainer.setVisibility(View.GONE);
                    }
                }
                // success_ can be 0 here when the reply holds only the discount offer's id, which
                // is not in the list. In that case the screen is told no product was found.
                if (success_ > 0) {
                    if (NPurchaseActivity.loadingContainer != null)
                        NPurchaseActivity.loadingContainer.setVisibility(View.GONE);
                } else
                    NPurchaseActivity.activityInstance.noProductFound();

                // Only packs with sort above 1 get a computed ratio. Others keep what they had,
                // such as a subscription's server discount_ratio. Example: 500 coins at 7.99 cost
                // 0.01598 per coin against 0.0199, giving (0.0199 - 0.01598) / 0.0199 * 100 =
                // 19.7, truncated to 19.
                for (ItemPack pack : list) {
                    if (pack.getSort() > 1) {
                        double p = ((pack.getPriceValue() / pack.getCoins()));
                        if (isSingle) {
                            if (singleUnitPrice != p) {
                                pack.setDiscountRatio((int) ((singleUnitPrice - p) / singleUnitPrice * 100.0));
                            }
                        } else {
                            // For subscriptions, the per-coin value is replaced by price per
                            // month. Example: 12 months at 59.99 give 4.999 against 9.99, which
                            // makes a ratio of 49.
                            p = pack.getPriceValue() / pack.getPeriod().getMonth();
                            if (subUnitPrice != p) {
                                pack.setDiscountRatio((int) ((subUnitPrice - p) / subUnitPrice * 100.0));
                            }
                        }
                    }
                }
                Log.d(BILLING_TAG, googleProductsDetail.toString());
                // Calls the listener passed in as a parameter rather than the field. A null
                // listener is skipped.
                if (_listener != null)
                    _listener.onReady();
            }
        });
    }

    /**
     * Refetches without re-initialising the purchase screen afterwards.
     */
    public void getDatas() {
        getDatas(false);
    }

    /**
     * Clears all lists and the id set first, so until the replies arrive, readers see empty lists.
     */
    public void getDatas(boolean isPurchase) {
        singleList.clear();
        subsicriptionList.clear();
        priceList.clear();
        productList = new JSONObject();
        // The pack request (true) runs first. The subscription request is issued only from inside
        // its callback, so subscriptions are always parsed after packs.
        SubscribeProcess.paymentList(true, result -> {
            // User info is loaded from the reply before parsing, so it is kept even if the pack
            // list below fails to parse.
            NUserData.getInstance().loadUserInfo(result);
            try {
                JSONArray packList = result.getJSONArray("packList");
                packinfo = result.getJSONObject("packInfo");
                for (int i=0; i<packList.length(); i++) {
                    JSONObject pack = (JSONObject)packList.get(i);
                    System.out.println("discounts object = " + pack);
                    ItemPack m;
                    // Store fields (price, currency, value) start empty and are filled only by
                    // setBillingClient.
                    m = new ItemPack(pack.getString("item_id"), "", "", 0.0, ItemPack.Period.NONE);
                    m.setBonus(pack.has("bonus") && pack.getString("bonus").equals("true"));
                    m.setDiscount(pack.has("discount") && pack.getString("discount").equals("true"));
                    m.setBonusRatio(pack.has("bonus_ratio")? pack.getInt("bonus_ratio") : 0);
                    m.setCoinswithbonus(pack.has("coinswithbonus")? pack.getInt("coinswithbonus") : 0);
                    m.setCoinsnormal(pack.has("coinsnormal")? pack.getInt("coinsnormal") : 0);
                    m.setSort(pack.has("sort")? pack.getInt("sort") : 0);
                    // The coin count used for unit prices is the bonus-inclusive amount, 0 when
                    // the key is absent.
                    m.setCoins(pack.has("coinswithbonus")? pack.getInt("coinswithbonus") : 0);
                    m.setPeriod(ItemPack.Period.getPeriod(pack.has("period")? pack.getString("period"): "none"));
                    if(pack.has("reference_pack"))
                        m.setReferencePack(pack.getBoolean("reference_pack"));
                    // A duplicate id keeps only its first entry.
                    if(!productList.has(m.getId())) {
                        productList.put(m.getId(), 1);
                        singleList.add(m);
                    }
                }
            } catch(JSONException e) {
                AppUtil.printError(e);
            }
            // Sorts ascending by the sort field. Collections.sort is stable, so packs with equal
            // sort values keep server order.
            if(singleList.size() > 0)
                Collections.sort(singleList, (o1, o2) -> {
                    if(o1.getSort() == o2.getSort())
                        return 0;
                    if(o1.getSort() < o2.getSort())
                        return -1;
                    return 1;
                });
            SubscribeProcess.paymentList(false, result_ -> {
                try {
                    JSONArray subsList = result_.getJSONArray("subsList");
                        subsinfo = result_.getJSONObject("subsInfo");
                        for (int i = 0; i < subsList.length(); i++) {
                            JSONObject subs = (JSONObject) subsList.get(i);
                            ItemPack m = new ItemPack(subs.getString("item_id"), "", "", 0.0, ItemPack.Period.NONE);
                            if (subs.has("reference_pack"))
                                m.setReferencePack(subs.getBoolean("reference_pack"));
                            // When a discount key exists, discount_ratio and coins must exist too.
                            // Otherwise getInt throws and the remaining subscriptions are not
                            // parsed.
                            if (subs.has("discount")) {
                                subs.getString("discount");
                                m.setDiscount(subs.has("discount") && subs.has("discount") && subs.getString("discount").equals("true"));
                                m.setDiscountRatio(subs.getInt("discount_ratio"));
                                m.setCoins(subs.getInt("coins"));
                            }
                            m.setPeriod(ItemPack.Period.getPeriod(subs.has("period") ? subs.getString("period") : "none"));
                            m.setSort(subs.has("sort") ? subs.getInt("sort") : 0);
                            m.setSubPack(true);
                            if (!productList.has(m.getId())) {
                                productList.put(m.getId(), 1);
                                subsicriptionList.add(m);
                            }
                        }
                        if(subsicriptionList.size() > 0)
                            Collections.sort(subsicriptionList, (o1, o2) -> {
                                if(o1.getSort() == o2.getSort())
                                    return 0;
                                if(o1.getSort() < o2.getSort())
                                    return -1;
                                return 1;
                            });
                    // Parsed after subscriptions, so an error there leaves priceList empty. Each reply
                    // replaces the list, as a second fetch may overlap the first.
                    JSONArray t = result_.getJSONArray("tariffList");
                    priceList.clear();
                    for(int i = 0; i < t.length(); i++) {
                        Price m = new Price();
                        JSONObject o = t.getJSONObject(i);
                        m.key = o.getString("name");
                        m.value = o.getString("value");
                        priceList.add(m);
                    }
                    // The purchase screen is initialised only on request, and on both the success
                    // and error paths. It runs once the tariff list is parsed, or once parsing
                    // fails.
                    if(isPurchase) {
                        NPurchaseActivity.activityInstance.init();
                        System.out.println("purchasePage = "+isPurchase);
                    }
                } catch(JSONException e) {
                    if(isPurchase) {
                        NPurchaseActivity.activityInstance.init();
                        System.out.println("purchasePage = "+isPurchase);
                    }
                    AppUtil.printError(e);
                }
            });
        });
    }

    public List<Price> getPriceList() {
        return priceList;
    }

    public List<ItemPack> getSubsicriptionList() {
        return subsicriptionList;
    }

    public JSONObject getSubsinfo() {
        return subsinfo;
    }

    public JSONObject getPackinfo() {
        return packinfo;
    }

    public List<ItemPack> getSingleList() {
        return singleList;
    }

    /**
     * true selects the single-pack list and false the subscription list, matching the isSingle
     * flag in setBillingClient.
     */
    public List<ItemPack> getAvailablePackageList(boolean isSingle) {
        return isSingle ? getSingleList() : getSubsicriptionList();
    }

    public interface OnReadyPackageDataListener {
        void onReady();
    }
}
