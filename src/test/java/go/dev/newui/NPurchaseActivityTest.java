/*
 * Robolectric tests of the purchase screen, with store prices fed to TestStore and packs taken
 * from the in-process backend's catalogue. Each test signs in as account 1 with 200 coins, opens
 * the screen, taps packs or buttons, then checks credit, subscription, result code and toasts.
 * Non-subscribers see subscription cards in view_pager and subscribers see coin rows in
 * recycler_view, and loaded() waits for whichever applies. Text checks go through shown(), which
 * flattens a view's visible texts into one "|"-separated string. The last test binds the card
 * adapters directly with hand-built packs to check reused rows and updates.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestStore;
import com.appsflyer.AppsFlyerLib;

import go.dev.matchandtalk.R;
import go.dev.newui.adapters.CustomPagerNewAdapter;
import go.dev.newui.adapters.CustomPagerNewNewAdapter;
import go.dev.newui.adapters.CustomPagerNewNewAdapter2;
import go.dev.newui.models.ItemPack;
import go.dev.newui.models.Price;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;
import server.BackendServer;
import server.TestCatalogue;

@RunWith(RobolectricTestRunner.class)
public class NPurchaseActivityTest {

    @Before
    public void setUp() {
        TestApp.reset();
        // The store's prices of the seed's products.
        TestStore.setPrice("coins_100", 990000, "USD", null);
        // Prices are in millionths of the currency unit, so 71990000 is the $71.99 the buy button
        // shows; an ISO 8601 period marks a subscription, and coin packs have none.
        TestStore.setPrice("coins_500", 3990000, "USD", null);
        TestStore.setPrice("coins_1000", 6990000, "USD", null);
        TestStore.setPrice("vip_1m", 9990000, "USD", "P1M");
        TestStore.setPrice("vip_6m", 47990000, "USD", "P6M");
        TestStore.setPrice("vip_1y", 71990000, "USD", "P1Y");
        TestStore.setPrice("vip_1m_offer", 4990000, "USD", "P1M");
    }

    /**
     * Both are static, so resetting them keeps one test's prices, paid state and popup switch from
     * reaching the next.
     */
    @After
    public void tearDown() {
        TestStore.reset();
        Backend.DISCOUNT_POPUP = false;
    }

    /** The purchase screen opened from the user list's coin button, its packs shown. */
    static NPurchaseActivity openFromList(NMainActivity main) {
        // The coin button starts the screen; TestApp.next returns the started NPurchaseActivity,
        // and loaded() waits for its packs.
        main.findViewById(R.id.layoutGetCoin).performClick();
        return loaded(TestApp.next(NPurchaseActivity.class));
    }

    static NPurchaseActivity loaded(NPurchaseActivity purchase) {
        // Which list to wait on depends on the signed-in account's subscription, as NUserData
        // holds it.
        RecyclerView packs = purchase.findViewById(NUserDataSubscribed() ? R.id.recycler_view : R.id.view_pager);
        // Loading counts as done when the spinner is gone and the list has laid out at least one
        // child.
        TestApp.waitUntil(() -> purchase.findViewById(R.id.loadingContainer).getVisibility() == View.GONE && packs.getChildCount() > 0);
        return purchase;
    }

    private static boolean NUserDataSubscribed() {
        return go.dev.newui.objects.NUserData.getInstance().getFinance().isSubscription();
    }

    /** The texts a view shows, its hidden parts left out. */
    static String shown(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(shown(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /** Runs the main looper for a second, for answers that should change nothing. */
    static void settle() {
        // Uses wall time, not the test clock, so replies from other threads get a full second
        // while the waits keep running the main looper.
        long end = System.currentTimeMillis() + 1000;
        TestApp.waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Picks a card by child index in the pager's RecyclerView.
     */
    private static View card(NPurchaseActivity purchase, int position) {
        return ((RecyclerView) purchase.findViewById(R.id.view_pager)).getChildAt(position);
    }

    @Test
    public void aChosenPackPaidIsCreditedShownAndTheScreenClosesWithItsResult() {
        // AppsFlyer's debug logging puts its events into ShadowLog, where the end of the test
        // looks for the tracked event.
        AppsFlyerLib.getInstance().setDebugLog(true);
        NMainActivity main = TestApp.signIn("1");
        NPurchaseActivity purchase = openFromList(main);
        // 47.99 over six months is about 7.998, shown as $8.00/month; the year card's 71.99 over
        // twelve is about 5.999, shown as $6.00/month.
        assertEquals("6 months|+700\nCoins|$8.00/month|$47.99|", shown(card(purchase, 1)).replace("%20|", ""));
        assertTrue(shown(card(purchase, 2)).startsWith("%24|1 year|+1500\nCoins|$6.00/month|"));

        // Tapping a card selects it and puts its full price on the buy button.
        card(purchase, 2).findViewById(R.id.root).performClick();
        assertEquals("Buy $71.99", ((TextView) purchase.findViewById(R.id.btn_buy)).getText().toString());
        // From here the store completes purchases, so the buy reaches the backend.
        TestStore.setPaid(true);
        purchase.findViewById(R.id.btn_buy).performClick();

        TestApp.waitUntil(purchase::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        // The year pack adds 1500 coins to the seeded 200 and makes the account a subscriber, and
        // the main screen's coin count follows.
        assertEquals(200 + 1500, BackendServer.user("1").credit);
        assertTrue(BackendServer.user("1").subscribed());
        assertEquals("1700", ((TextView) main.findViewById(R.id.txtJeton)).getText().toString());
        assertEquals("Thank you, your purchase is complete.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith("AppsFlyer") && l.msg.contains("TrackEvent")));
    }

    @Test
    public void unpaidASecondTapOnTheChosenCardCreditsNothingAndTheScreenStaysOpen() {
        NMainActivity main = TestApp.signIn("1");
        // Opens the screen from the side menu instead, waiting until the menu's purchase row
        // exists.
        main.findViewById(R.id.menuItemMenu).performClick();
        TestApp.waitUntil(() -> main.findViewById(R.id.layoutPurchase) != null);
        main.findViewById(R.id.layoutPurchase).performClick();
        NPurchaseActivity purchase = loaded(TestApp.next(NPurchaseActivity.class));

        // Two taps on the same card: the first chooses it and the second starts a purchase, which
        // the store leaves unpaid.
        card(purchase, 0).findViewById(R.id.root).performClick();
        card(purchase, 0).findViewById(R.id.root).performClick();
        // Nothing is expected to change, so the test waits a fixed second rather than for a
        // condition.
        settle();

        assertFalse(purchase.isFinishing());
        assertEquals(200, BackendServer.user("1").credit);
        assertFalse(BackendServer.user("1").subscribed());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseTheBackendRefusesCreditsNothingAndStillClosesTheScreen() {
        NPurchaseActivity purchase = openFromList(TestApp.signIn("1"));
        // Removing the chosen pack from the backend's catalogue makes the backend refuse the paid
        // purchase.
        TestCatalogue.withdraw(purchase.selectedPackage.getId());
        TestStore.setPaid(true);
        purchase.findViewById(R.id.btn_buy).performClick();

        // The screen still closes with RESULT_OK, but no coins are added and no thank-you toast
        // appears.
        TestApp.waitUntil(purchase::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertEquals(200, BackendServer.user("1").credit);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSubscriberBuysCoinsWithOneTapOnARow() {
        // A subscription ending a day from now (86400000 ms) makes the screen show coin rows
        // instead of cards.
        BackendServer.user("1").subscribedUntil = System.currentTimeMillis() + 86400000L;
        NPurchaseActivity purchase = openFromList(TestApp.signIn("1"));
        RecyclerView coins = purchase.findViewById(R.id.recycler_view);
        // Three coin packs; row 1 is coins_500 at $3.99, and a failing check prints that row's
        // texts.
        assertEquals(3, coins.getAdapter().getItemCount());
        assertTrue(shown(coins.getChildAt(1)), shown(coins.getChildAt(1)).contains("$3.99"));

        TestStore.setPaid(true);
        coins.getChildAt(1).findViewById(R.id.productHolder).performClick();

        TestApp.waitUntil(purchase::isFinishing);
        // That pack adds 550 coins to the 200.
        assertEquals(200 + 550, BackendServer.user("1").credit);
    }

    @Test
    public void theDiscountOfferIsShownOnCloseAndItsBuyButtonBuysIt() {
        // With this backend switch on, closing the screen brings up the discount popup.
        Backend.DISCOUNT_POPUP = true;
        NPurchaseActivity purchase = openFromList(TestApp.signIn("1"));
        purchase.findViewById(R.id.btnBack).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // 4.99 against 8.00 a month for the reference pack
        assertEquals("%38|150|$4.99/month|Your first month at a lower price, then it renews monthly.|",
                shown(offer.findViewById(R.id.discountValue)) + shown(offer.findViewById(R.id.plusCoins))
                        + shown(offer.findViewById(R.id.monthlyPrice)) + shown(offer.findViewById(R.id.infoText)));

        // The first buy, with the store unpaid, only logs the click for the offer's item; the
        // dialog stays open and no coins are added.
        offer.findViewById(R.id.buyNow).performClick();
        TestApp.waitUntil(() -> logged("/payment/click 1 "));
        assertTrue(logged("item=vip_1m_offer"));
        assertTrue(offer.isShowing());
        assertEquals(200, BackendServer.user("1").credit);

        TestStore.setPaid(true);
        // Once paid, the offer's purchase closes both the dialog and the screen, adds its 150
        // coins and subscribes the account.
        offer.findViewById(R.id.buyNow).performClick();
        TestApp.waitUntil(purchase::isFinishing);
        assertFalse(offer.isShowing());
        assertEquals(200 + 150, BackendServer.user("1").credit);
        assertTrue(BackendServer.user("1").subscribed());
    }

    @Test
    public void closingTheOfferClosesTheScreenAndItIsNotOfferedAgain() {
        Backend.DISCOUNT_POPUP = true;
        NMainActivity main = TestApp.signIn("1");
        NPurchaseActivity purchase = openFromList(main);
        purchase.onBackPressed();
        Dialog offer = ShadowDialog.getLatestDialog();
        // Closing the popup also finishes the screen and sends a cancel event to the backend.
        offer.findViewById(R.id.closePopup).performClick();

        assertFalse(offer.isShowing());
        assertTrue(purchase.isFinishing());
        TestApp.waitUntil(() -> logged("event_name=cancel"));
        // A second visit closes straight away: the latest dialog is still the first offer, so no
        // new one was shown.
        NPurchaseActivity again = openFromList(main);
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(offer, ShadowDialog.getLatestDialog());
    }

    private static boolean logged(String text) {
        // Scans the backend's request log under the state lock, since the server writes it from
        // another thread.
        synchronized (BackendServer.state()) {
            return BackendServer.state().log.stream().anyMatch(line -> line.contains(text));
        }
    }

    @Test
    public void theTariffsOpenFromThePurchaseScreenEachOnce() {
        NPurchaseActivity purchase = openFromList(TestApp.signIn("1"));
        purchase.findViewById(R.id.txtTariff).performClick();
        NPriceListActivity prices = TestApp.next(NPriceListActivity.class);

        ListView list = prices.findViewById(R.id.lstPrice);
        List<String> names = new ArrayList<>();
        // Collects each price entry's key in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Price) list.getAdapter().getItem(i)).key);
        assertEquals("[Video call, Voice call, Message, Rose, Chocolate, Teddy bear, Perfume, Ring, Diamond]", names.toString());
        // Builds the first entry's row through the adapter's own getView to read its value text.
        assertEquals("10 coins / minute|", shown(list.getAdapter().getView(0, null, list).findViewById(R.id.txtValue)));
    }

    @Test
    public void oneSubscriptionOnSaleIsChosenAndBoughtInItsGrid() {
        // With two of the three subscriptions withdrawn, only vip_6m is on sale, at position 0.
        TestCatalogue.withdraw("vip_1m", "vip_1y");
        NPurchaseActivity purchase = openFromList(TestApp.signIn("1"));
        card(purchase, 0).findViewById(R.id.root).performClick();
        // After the first tap selects the card, the test forces a layout and waits for it, so the
        // card is bound again in its selected state before the second tap buys it.
        purchase.findViewById(R.id.view_pager).requestLayout();
        TestApp.waitUntil(() -> !purchase.findViewById(R.id.view_pager).isLayoutRequested());

        TestStore.setPaid(true);
        card(purchase, 0).findViewById(R.id.root).performClick();
        TestApp.waitUntil(purchase::isFinishing);
        // vip_6m adds 700 coins to the 200.
        assertEquals(200 + 700, BackendServer.user("1").credit);
    }

    @Test
    public void aThreeMonthSubscriptionIsPricedPerMonth() {
        // Repriced as a three-month plan at 23.97, the card takes its title from the period and
        // shows 23.97 / 3 = $7.99 a month.
        TestStore.setPrice("vip_6m", 23970000, "USD", "P3M");
        NPurchaseActivity purchase = openFromList(TestApp.signIn("1"));
        assertTrue(shown(card(purchase, 1)), shown(card(purchase, 1)).contains("3 months|+700\nCoins|$7.99/month|"));
        // 6.00 a month for the year against the reference 7.99
        assertTrue(shown(card(purchase, 2)), shown(card(purchase, 2)).startsWith("%24|"));
    }

    /**
     * Builds a pack with 100 coins: any period other than NONE makes it a subscription, and any
     * positive ratio marks it discounted.
     */
    private static ItemPack pack(String id, ItemPack.Period period, double price, int discount) {
        ItemPack pack = new ItemPack(id, "", "$", price, period);
        pack.setSubPack(period != ItemPack.Period.NONE);
        pack.setDiscount(discount > 0);
        pack.setDiscountRatio(discount);
        pack.setCoins(100);
        return pack;
    }

    /** The row of one holder bound to each position in turn, as a reused row is. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static View reused(RecyclerView.Adapter adapter, RecyclerView parent, int... positions) {
        // One holder is created and bound to each position in turn, so the returned row is the
        // last binding laid over the earlier ones, and any view a binding fails to reset shows
        // through.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 0);
        for (int position : positions) adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void packCardsShowTheirOwnVariantAndLinesInReusedRowsAndWhenBuiltFromAListAlone() {
        NPurchaseActivity purchase = openFromList(TestApp.signIn("1"));
        // The six-month card shows the selected discount badge and the year card the unselected
        // one.
        assertEquals(View.VISIBLE, card(purchase, 1).findViewById(R.id.selectedDiscounted).getVisibility());
        assertEquals(View.VISIBLE, card(purchase, 2).findViewById(R.id.unselectedDiscounted).getVisibility());

        // The card adapters built from a list alone, in rows reused for another pack.
        RecyclerView packs = purchase.findViewById(R.id.view_pager);
        List<ItemPack> list = Arrays.asList(pack("coins", ItemPack.Period.NONE, 0.99, 0),
                pack("1m", ItemPack.Period.ONE_MONTHLY, 9.99, 0), pack("1y", ItemPack.Period.ONE_YEARLY, 71.99, 24));
        // Bound to the coin pack and then to the year pack, the row must show the year's period
        // and its image.
        View row = reused(new CustomPagerNewAdapter(list), packs, 0, 2);
        assertEquals("1 year|", shown(row.findViewById(R.id.tv_package_period)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
        assertEquals(View.VISIBLE, reused(new CustomPagerNewNewAdapter(list), packs, 0, 1).findViewById(R.id.coinImage4).getVisibility());
        // The one-month pack shows 9.99 as its monthly price; below, bound last after the coin and
        // month packs, the year's 71.99 over twelve gives $6/month.
        assertEquals("1 month|$9.99/month|", shown(reused(new CustomPagerNewNewAdapter2(list), packs, 0, 1).findViewById(R.id.packageContainer)));
        row = reused(new CustomPagerNewNewAdapter2(list), packs, 0, 1, 2);
        assertEquals("1 year|$6/month|$71.99|", shown(row.findViewById(R.id.packageContainer)) + shown(row.findViewById(R.id.tv_package_total)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.coinImage).getVisibility());

        // A pack whose price changes under the same id is drawn again with the new price.
        CustomPagerNewNewAdapter adapter = new CustomPagerNewNewAdapter(list);
        // With no item animator the changed row is replaced at once, so the child at index 2 is
        // the redrawn one.
        packs.setItemAnimator(null);
        packs.setAdapter(adapter);
        TestApp.waitUntil(() -> !packs.isLayoutRequested() && packs.getChildCount() == 3);
        // The year pack is replaced by one with the same id "1y" but a price of 79.99.
        adapter.updateitemPackItems(Arrays.asList(list.get(0), list.get(1), pack("1y", ItemPack.Period.ONE_YEARLY, 79.99, 24)), true);
        TestApp.waitUntil(() -> !packs.isLayoutRequested());
        assertTrue(shown(packs.getChildAt(2)), shown(packs.getChildAt(2)).contains("$79.99"));
    }
}
