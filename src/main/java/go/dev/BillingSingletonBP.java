/*
 * Builds the same server-fed pack, subscription and tariff lists as a process-wide instance, but
 * prices them through a BillingProcessor. getDatas, started by the constructor, requests packs and
 * then subscriptions and tariffs, filling sorted ItemPack lists that share one id set.
 * setBillingProcessor fetches store listing details for the chosen list directly in the call,
 * falling back to one lookup per id. It then writes price data into the same ItemPack objects,
 * derives unit prices and discount ratios, and calls the listener before returning.
 */
package go.dev;

import android.view.View;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;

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

public class BillingSingletonBP {

    /**
     * Eagerly created on class load, so the constructor's server fetch begins then.
     */
    private static final BillingSingletonBP ourInstance = new BillingSingletonBP();
    /**
     * Static and kept across calls: a run in which the reference pack gets no details reuses the
     * earlier unit price, or 0.0.
     */
    public static double singleUnitPrice = 0.0d;
    public static double subUnitPrice = 0.0;
    /**
     * Id set shared by the pack and subscription replies. An id already added from packs is
     * skipped for subscriptions.
     */
    public JSONObject productList;
    public static int productCount = 0;
    OnReadyPackageDataListener listener;
    private List<Price> priceList = new ArrayList<>();
    private List<ItemPack> subsicriptionList = new ArrayList<>();
    private List<ItemPack> singleList = new ArrayList<>();
    private JSONObject subsinfo = new JSONObject(), packinfo = new JSONObject();

    public static BillingSingletonBP getInstance() {
        return ourInstance;
    }

    private BillingSingletonBP() {
        getDatas();
    }

    /**
     * Works within the call: all price fields are set and the listener has run by the time it
     * returns, unless no details are found. Unlike setBillingClient, it adds no discount-offer id
     * to the query.
     */
    public void setBillingProcessor(BillingProcessor billingProcessor, OnReadyPackageDataListener _listener) {
        listener = _listener;
        // isSubscription() true selects single packs and purchase listings. false selects
        // subscriptions and subscription listings.
        boolean isSingle = NUserData.getInstance().getFinance().isSubscription();
        List<ItemPack> list = getAvailablePackageList(isSingle);
        productCount = list.size();
        ArrayList<String> productIds = new ArrayList<>();
        for (ItemPack pack : list) {
            productIds.add(pack.getId());
        }
        List<SkuDetails> skuDetails = isSingle ? billingProcessor.getPurchaseListingDetails(productIds) : billingProcessor.getSubscriptionListingDetails(productIds);
        // Maps each productId to its SkuDetails. The map is local, so the details are not kept
        // after the call.
        JSONObject googleProductsDetail = new JSONObject();
        if (skuDetails != null && skuDetails.size() > 0) {
            for (SkuDetails skuDetail : skuDetails) {
                try {
                    googleProductsDetail.put(skuDetail.productId, skuDetail);
                } catch (JSONException e) {
                    AnalyticsController.getInstance().sendActionToFirebase("google_fetch_products_error");
                    e.printStackTrace();
                }
            }
        }
        // Fall back to fetching each product on its own when the bulk query returned nothing
        if (googleProductsDetail.length() < 1) {
            // Products with no details are left out of the map, so the map holds only ids that
            // were found.
            for (ItemPack pack : list) {
                String productId = pack.getId();
                SkuDetails sDetail = isSingle ? billingProcessor.getPurchaseListingDetails(productId) : billingProcessor.getSubscriptionListingDetails(productId);
                if (sDetail != null) {
                    try {
                        googleProductsDetail.put(sDetail.productId, sDetail);
                    } catch (JSONException e) {
                        AnalyticsController.getInstance().sendActionToFirebase("google_fetch_product_error");
                        e.printStackTrace();
                    }
                }
            }
        }
        // With nothing found by either route, the screen is told and the method returns without
        // calling the listener.
        if (googleProductsDetail.length() < 1) {
            AnalyticsController.getInstance().sendActionToFirebase("no_product_found");
            NPurchaseActivity.activityInstance.noProductFound();
            return;
        }
        int success_ = 0;
        int iterator = 0;
        // A pack whose id is missing, or whose lookup throws, is logged and skipped, keeping empty
        // price fields.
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
                pack.setPrice(s.priceText);
                pack.setCurrency(AppUtil.getCurrencySymbol(s.currency));
                pack.setPriceValue(s.priceValue);
                if (!isSingle)
                    pack.setPeriod(ItemPack.Period.getPeriod(s.subscriptionPeriod));
            } else
                pack.setPeriod(ItemPack.Period.NONE);

            // The reference pack defines the unit price that discounts are measured against
            if (pack.isReferencePack()) {
                // Example: a reference pack of 100 coins at 1.99 sets singleUnitPrice to 0.0199. A
                // 1-month reference subscription at 9.99 sets subUnitPrice to 9.99.
                if (isSingle)
                    singleUnitPrice = (double) s.priceValue / (double) pack.getCoins();
                else
                    subUnitPrice = (double) s.priceValue / (double) pack.getPeriod().getMonth();
            }
            // Counts only packs that were priced, so the loading view is hidden here only when all
            // productCount packs matched.
            iterator++;
            if (iterator == productCount) {
                if (NPurchaseActivity.loadingContainer != null)
                    NPurchaseActivity.loadingContainer.setVisibility(View.GONE);
            }
        }
        // If no pack matched, the purchase screen is told no product was found.
        if (success_ > 0) {
            if (NPurchaseActivity.loadingContainer != null)
                NPurchaseActivity.loadingContainer.setVisibility(View.GONE);
        } else
            NPurchaseActivity.activityInstance.noProductFound();

        // Packs with sort above 1 get a truncated percentage below the reference unit price.
        // Example: 500 coins at 7.99 give 0.01598 per coin against 0.0199, so the ratio is 19.
        // Others keep their existing ratio.
        for (ItemPack pack : list) {
            if (pack.getSort() > 1) {
                double p = ((pack.getPriceValue() / pack.getCoins()));
                if (isSingle) {
                    if (singleUnitPrice != p) {
                        pack.setDiscountRatio((int) ((singleUnitPrice - p) / singleUnitPrice * 100.0));
                    }
                } else {
                    // Subscriptions compare price per month instead. Example: 59.99 over 12 months
                    // is 4.999 against 9.99, giving 49.
                    p = pack.getPriceValue() / pack.getPeriod().getMonth();
                    if (subUnitPrice != p) {
                        pack.setDiscountRatio((int) ((subUnitPrice - p) / subUnitPrice * 100.0));
                    }
                }
            }
        }
        // Uses the listener field set at the top of this call.
        if (listener != null)
            listener.onReady();
    }

    public void getDatas() {
        getDatas(false);
    }

    /**
     * Empties the lists and id set before requesting, so readers see empty lists until the replies
     * are parsed.
     */
    public void getDatas(boolean isPurchase) {
        singleList.clear();
        subsicriptionList.clear();
        priceList.clear();
        productList = new JSONObject();
        // The subscription request is made only inside this callback, so packs are always parsed
        // first.
        SubscribeProcess.paymentList(true, result -> {
            NUserData.getInstance().loadUserInfo(result);
            try {
                JSONArray packList = result.getJSONArray("packList");
                packinfo = result.getJSONObject("packInfo");
                for (int i=0; i<packList.length(); i++) {
                    JSONObject pack = (JSONObject)packList.get(i);
                    System.out.println("discounts object = " + pack);
                    ItemPack m;
                    // Price fields start empty. setBillingProcessor fills them from the store
                    // listing.
                    m = new ItemPack(pack.getString("item_id"), "", "", 0.0, ItemPack.Period.NONE);
                    m.setBonus(pack.has("bonus") && pack.getString("bonus").equals("true"));
                    m.setDiscount(pack.has("discount") && pack.getString("discount").equals("true"));
                    m.setBonusRatio(pack.has("bonus_ratio")? pack.getInt("bonus_ratio") : 0);
                    m.setCoinswithbonus(pack.has("coinswithbonus")? pack.getInt("coinswithbonus") : 0);
                    m.setCoinsnormal(pack.has("coinsnormal")? pack.getInt("coinsnormal") : 0);
                    m.setSort(pack.has("sort")? pack.getInt("sort") : 0);
                    m.setCoins(pack.has("coinswithbonus")? pack.getInt("coinswithbonus") : 0);
                    m.setPeriod(ItemPack.Period.getPeriod(pack.has("period")? pack.getString("period"): "none"));
                    if(pack.has("reference_pack"))
                        m.setReferencePack(pack.getBoolean("reference_pack"));
                    // Only the first entry for an id is kept.
                    if(!productList.has(m.getId())) {
                        productList.put(m.getId(), 1);
                        singleList.add(m);
                    }
                }
            } catch(JSONException e) {
                AppUtil.printError(e);
            }
            // Ascending by sort. Collections.sort is stable, so equal sort values keep server
            // order.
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
                        // Subscriptions with a discount key need discount_ratio and coins as well.
                        // If either is missing, getInt throws and the rest of the list is skipped.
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
                    // Tariffs are appended to priceList, which is cleared only at the start of
                    // getDatas.
                    JSONArray t = result_.getJSONArray("tariffList");
                    for(int i = 0; i < t.length(); i++) {
                        Price m = new Price();
                        JSONObject o = t.getJSONObject(i);
                        m.key = o.getString("name");
                        m.value = o.getString("value");
                        priceList.add(m);
                    }
                    // Runs after the tariffs are parsed, and also from the error path, so the
                    // purchase screen is initialised either way when requested.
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
        System.out.println("");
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
     * true returns the single-pack list, false the subscription list.
     */
    public List<ItemPack> getAvailablePackageList(boolean isSingle) {
        return isSingle ? getSingleList() : getSubsicriptionList();
    }

    public interface OnReadyPackageDataListener {
        void onReady();
    }
}
