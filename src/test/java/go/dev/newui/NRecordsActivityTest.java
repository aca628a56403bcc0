/*
 * Tests the records screen against the in-process backend. setUp leaves member 1 with two records:
 * a rose received from member 3 and a voice call placed to member 3 and closed. openRecords signs
 * in as member 1 and reaches the screen through the menu. tab waits until the pager has made the
 * fragment for one record type and returns its list. recordsOf counts backend records by owner
 * under the state lock. The tests cover each tab's count and the revenue figures, deleting one
 * record or all of them, loading the next page, and keeping a swiped row open while its row views
 * are reused.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.daimajia.swipe.SwipeLayout;

import go.dev.matchandtalk.R;
import go.dev.newui.adapters.NRecordsAdapter;
import go.dev.newui.fragments.HistoryTabFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NRecordsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // member 3 sends member 1 a rose (10 coins), then member 1 calls member 3 (voice) and hangs up
        TestApp.postAs("3", "/gift/send", "id", "1", "gift_id", "1", "content", "");
        // The call key from the initiate response is what the accept and both update posts name.
        String key = TestApp.postAs("1", "/call/initiate/voice", "id", "3").getJSONObject("callInfo").getString("call_key");
        TestApp.postAs("3", "/call/accept", "call_key", key);
        // The caller marks the call subscribed before closing it.
        TestApp.postAs("1", "/call/update", "call_key", key, "action", "subscribed");
        TestApp.postAs("1", "/call/update", "call_key", key, "action", "callClosed");
    }

    private static NRecordsActivity openRecords() {
        NMainActivity main = TestApp.signIn("1");
        main.findViewById(R.id.menuItemMenu).performClick();
        // The menu's records row exists only after the menu fragment has been built, so the test
        // waits for it before clicking.
        TestApp.waitUntil(() -> main.findViewById(R.id.layoutRecords) != null);
        main.findViewById(R.id.layoutRecords).performClick();
        return TestApp.next(NRecordsActivity.class);
    }

    /** The list of the records tab of that type, once the pager has made it. */
    private static ListView tab(NRecordsActivity records, String type) {
        // A one-element array lets the lambda hand back the list, since captured locals must be
        // effectively final.
        ListView[] list = new ListView[1];
        TestApp.waitUntil(() -> {
            // The fragments are scanned again on each poll because the pager creates them later. A
            // matching fragment whose view is still null is skipped until a later poll.
            for (Fragment f : records.getSupportFragmentManager().getFragments())
                if (f instanceof HistoryTabFragment && type.equals(f.getArguments().getString("record_type")) && f.getView() != null)
                    list[0] = f.getView().findViewById(R.id.listViewRecords);
            return list[0] != null;
        });
        return list[0];
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static long recordsOf(long owner) {
        synchronized (BackendServer.state()) {
            return BackendServer.state().records.stream().filter(r -> r.owner == owner).count();
        }
    }

    @Test
    public void theTabsListTheCallsAndGiftsWithTheRevenueAndTheWithdrawPage() throws Exception {
        NRecordsActivity records = openRecords();
        assertEquals(View.VISIBLE, records.findViewById(R.id.layoutRevenue).getVisibility());
        // "10" is the rose's 10 coins from setUp. The diamond count stays 0.
        assertEquals("10", text(records.getWindow().getDecorView(), R.id.txtGift));
        assertEquals("0", text(records.getWindow().getDecorView(), R.id.txtDiamond));
        assertTrue(text(records.getWindow().getDecorView(), R.id.txtRevenue).endsWith(": 10"));

        ListView all = tab(records, "all");
        // Two rows are expected: the gift and the call from setUp. The first row shows member 3's
        // name.
        TestApp.waitUntil(() -> all.getChildCount() == 2);
        assertEquals("Mert", text(all.getChildAt(0), R.id.txtUsername));

        String[] types = {"video", "voice", "gift", "outgoing"};
        int[] buttons = {R.id.layoutBtnVideo, R.id.layoutBtnVoice, R.id.layoutBtnGift, R.id.layoutBtnCoin};
        // Expected counts follow the button order. For example, the video tab is 0 because setUp's
        // only call was voice.
        int[] counts = {0, 1, 1, 1};
        for (int i = 0; i < types.length; i++) {
            records.findViewById(buttons[i]).performClick();
            ListView list = tab(records, types[i]);
            // Copied into a local so the lambda captures a fixed value instead of the loop
            // variable.
            int count = counts[i];
            TestApp.waitUntil(() -> list.getAdapter().getCount() == count);
        }

        records.findViewById(R.id.txtWithdraw).performClick();
        NGeneralWebViewActivity page = TestApp.next(NGeneralWebViewActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        // The withdraw page's URL must carry member 1's token and end with the forcehtml
        // parameter.
        assertTrue(url, url.contains("token=" + BackendServer.tokenFor("1")) && url.endsWith("&forcehtml=true"));
        // The URL is fetched from the backend, and the page it serves must report the 10 gift
        // coins.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Gifts: 10"));
        }
    }

    @Test
    public void aRecordDeletedFromItsRowAndThenAllOfThemAreGoneFromTheBackend() {
        NRecordsActivity records = openRecords();
        ListView all = tab(records, "all");
        TestApp.waitUntil(() -> all.getChildCount() == 2);

        all.getChildAt(0).findViewById(R.id.trash).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion happens in the backend asynchronously, so the test waits for member 1's count
        // to fall from 2 to 1 before checking the adapter.
        TestApp.waitUntil(() -> recordsOf(1) == 1);
        assertEquals(1, all.getAdapter().getCount());

        records.findViewById(R.id.btnAllDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> recordsOf(1) == 0);
        assertEquals(View.VISIBLE, records.findViewById(R.id.txtEmptyData).getVisibility());
        // Deleting everything touches only member 1's records: member 3 still owns its 2.
        assertEquals(2, recordsOf(3));
    }

    @Test
    public void aTabLoadsItsNextPageAtTheEndOfTheList() {
        // Member 3's credit is raised before the loop of paid gift sends.
        BackendServer.user("3").credit = 1000;
        for (int i = 0; i < 20; i++) TestApp.postAs("3", "/gift/send", "id", "1", "gift_id", "1", "content", "");
        ListView all = tab(openRecords(), "all");
        // 20 new gifts plus setUp's 2 records make 22, but only the first page of 20 is loaded at
        // first.
        TestApp.waitUntil(() -> all.getAdapter().getCount() == 20);
        // Selecting the last loaded row, position 19, reaches the list's end and triggers the next
        // page, which brings the count to 22.
        all.setSelection(19);
        TestApp.waitUntil(() -> all.getAdapter().getCount() == 22);
    }

    @Test
    public void aRowSwipedOpenFarDownTheListKeepsItsPositionAndStaysOpenWhenScrolledAwayAndBack() {
        BackendServer.user("3").credit = 1000;
        for (int i = 0; i < 10; i++) TestApp.postAs("3", "/gift/send", "id", "1", "gift_id", "1", "content", "");
        // as under a finger: the list keeps no selected row to jump back to
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ListView all = tab(openRecords(), "all");
        // 10 gifts plus setUp's 2 records make 12, so position 11 is the last row.
        TestApp.waitUntil(() -> all.getAdapter().getCount() == 12 && all.getChildCount() > 0);
        NRecordsAdapter adapter = (NRecordsAdapter) all.getAdapter();
        scroll(all, 100);
        // Child indices count from the first visible row. At the bottom, for example, with first
        // visible position 5, position 11 is child 6.
        View row = all.getChildAt(11 - all.getFirstVisiblePosition());
        ((SwipeLayout) row.findViewById(R.id.swipe)).open(false);
        // The adapter records position 11 as the only open row.
        assertEquals(Collections.singletonList(11), adapter.getOpenItems());

        // Scrolling to the top and back makes the list rebind row views. The open state must
        // survive this through the adapter and be drawn again on the reused view.
        scroll(all, -100);
        scroll(all, 100);
        assertTrue(adapter.isOpen(11));
        // A surface view shifted left, with negative translation, is how an open swipe row is
        // drawn.
        assertTrue(((ViewGroup) all.getChildAt(11 - all.getFirstVisiblePosition()).findViewById(R.id.swipe)).getChildAt(1).getTranslationX() < 0);
    }

    /** Scrolls the list by steps to its end (or start), as a finger does, so its rows are reused. */
    private static void scroll(ListView list, int step) {
        // The loop takes at most 100 steps and stops early once the list cannot scroll further in
        // that direction.
        for (int i = 0; i < 100 && list.canScrollList(step); i++) {
            list.scrollListBy(step);
            // Idling the main looper after each step lets the list lay out and bind the rows that
            // scrolled in.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
