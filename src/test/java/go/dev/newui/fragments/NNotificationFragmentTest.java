/*
 * Drives the notification tab of the main screen under Robolectric, against backend state reset
 * before each test. openTab signs in as member 1, switches to the tab, idles the main looper so
 * the fragment is attached, and waits for the expected row count. row and confirm then act on
 * single rows and on the latest alert dialog, idling the looper after each action. backendNotices
 * reads member 1's first page of 20 straight from the backend, so each read, open or delete shown
 * in the list can be compared with what the backend keeps.
 */
package go.dev.newui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import go.dev.matchandtalk.R;
import go.dev.newui.NMainActivity;
import go.dev.newui.NProfileActivity;
import go.dev.newui.NPurchaseActivity;
import go.dev.newui.TestApp;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.Backend;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NNotificationFragmentTest {
    /**
     * Set by openTab and shared by the helpers and assertions, so they are null until openTab has
     * run.
     */
    private NMainActivity main;
    private View tab;
    private RecyclerView list;

    @Before
    public void freshBackend() {
        TestApp.reset();
    }

    private void openTab(int rows) {
        main = TestApp.signIn("1");
        main.findViewById(R.id.menuItemNotify).performClick();
        // The click only posts work to the main looper, such as a pending fragment transaction;
        // idling runs it before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        tab = main.getFragmentManager().findFragmentByTag("notification").getView();
        list = tab.findViewById(R.id.listViewNotifyList);
        // Rows arrive asynchronously from the backend, so this polls until the adapter holds
        // exactly the expected number of items.
        TestApp.waitUntil(() -> list.getAdapter().getItemCount() == rows);
    }

    private View row(int position) {
        // A RecyclerView binds view holders only for laid-out positions, so scrolling and idling
        // first keeps findViewHolderForAdapterPosition from returning null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static JSONArray backendNotices() {
        try {
            // Asks as member 1 for page 1 with limit 20, so at most the first 20 notices are seen;
            // a checked exception becomes an AssertionError, so the helper also works inside
            // waitUntil lambdas.
            return TestApp.postAs("1", "/notification/list", "page", "1", "limit", "20").getJSONArray("notificationList");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void confirm() {
        // Clicks the positive button of the most recent AlertDialog only, so each confirm must
        // directly follow the click that opened its dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationsAreReadOpenedByTypeAndDeleted() throws Exception {
        // Before sign-in, three members each create one notice for member 1: a message from 5, a
        // gift from 2 and a like from 3. Shown newest first, the list reads like, gift, message.
        TestApp.postAs("5", "/message/send", "id", "1", "content", "Hi");
        TestApp.postAs("2", "/gift/send", "id", "1", "gift_id", "1", "content", "");
        TestApp.postAs("3", "/relation/addLike", "id", "1");
        openTab(3);

        // Opening the tab marks them all read at the backend.
        TestApp.waitUntil(() -> {
            try {
                // Polls on the newest notice; the next assertion checks the oldest, at index 2, so
                // both ends of the list are marked read.
                return backendNotices().getJSONObject(0).getString("new").equals("0");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("0", backendNotices().getJSONObject(2).getString("new"));

        // Newest first: a like, locked for a member without a subscription, offers the purchase.
        row(0).findViewById(R.id.llGiftContent).performClick();
        assertEquals("Subscribe to see who likes you.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertEquals(NPurchaseActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());

        // A gift shows the gift.
        row(1).findViewById(R.id.llGiftContent).performClick();
        Dialog gift = ShadowDialog.getLatestDialog();
        assertEquals("Rose", ((TextView) gift.findViewById(R.id.txtGift)).getText().toString());
        gift.findViewById(R.id.btnUpdate).performClick();
        // Pressing btnUpdate in the gift dialog is expected to dismiss it.
        assertFalse(gift.isShowing());

        // Others open the sender's profile.
        row(2).findViewById(R.id.llGiftContent).performClick();
        Intent profile = TestApp.nextStarted();
        assertEquals(NProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The message notice came from member 5, so the profile intent carries that sender's id as
        // the userID extra.
        assertEquals("5", profile.getStringExtra("userID"));

        // Delete one: swipe, trash, yes.
        ((SwipeLayout) row(1).findViewById(R.id.swipe)).open(false);
        // open(false) opens the swipe layout without animation, so its trash button is reachable
        // at once; opening a row is also expected to show layoutFooter.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layoutFooter).getVisibility());
        row(1).findViewById(R.id.trash).performClick();
        confirm();
        // The gift at position 1 is deleted, leaving the like and then the message at the backend,
        // newest first.
        TestApp.waitUntil(() -> backendNotices().length() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("like", backendNotices().getJSONObject(0).getString("type"));
        assertEquals("message", backendNotices().getJSONObject(1).getString("type"));

        // Delete all.
        tab.findViewById(R.id.btnAllDelete).performClick();
        confirm();
        // The list is emptied as soon as the dialog is confirmed, while the backend deletion is
        // only awaited afterwards.
        assertEquals(0, list.getAdapter().getItemCount());
        TestApp.waitUntil(() -> backendNotices().length() == 0);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.txtEmptyData).getVisibility());
    }

    @Test
    public void scrollingDownLoadsTheNextPage() {
        // Holds the backend state's monitor while adding to its notices list, as every test here
        // does when it changes that state.
        synchronized (BackendServer.state()) {
            for (int i = 1; i <= 25; i++) {
                Backend.Notice n = new Backend.Notice();
                // Ids run from 900001 to 900025, and senders are 2 + i % 6, which cycles through 2
                // to 7: i = 6 gives sender 2, and i = 25 gives sender 3.
                n.id = 900000 + i;
                n.owner = 1;
                n.from = 2 + i % 6;
                n.type = "available";
                n.text = "Notice " + i;
                BackendServer.state().notices.add(n);
            }
        }
        // Of the 25 notices only the first page of 20 loads, newest first, so row 0 shows Notice
        // 25 and the twentieth row shows Notice 6.
        openTab(20);
        assertEquals("Notice 25", ((TextView) row(0).findViewById(R.id.txtContent)).getText().toString());
        // Scrolling far past the end loads the next page, which adds the remaining 5 and puts
        // Notice 1 at position 24.
        list.scrollBy(0, 100000);
        TestApp.waitUntil(() -> list.getAdapter().getItemCount() == 25);
        assertEquals("Notice 1", ((TextView) row(24).findViewById(R.id.txtContent)).getText().toString());
    }

    @Test
    public void aNoticeOfATypeTheAppDoesNotKnowIsDeletedToo() {
        synchronized (BackendServer.state()) {
            Backend.Notice n = new Backend.Notice();
            n.id = 900000;
            n.owner = 1;
            n.from = 2;
            // Type visit appears in no other test here; swiping and deleting it must still empty
            // both the list and the backend.
            n.type = "visit";
            n.text = "Emma visited you.";
            BackendServer.state().notices.add(n);
        }
        openTab(1);
        ((SwipeLayout) row(0).findViewById(R.id.swipe)).open(false);
        row(0).findViewById(R.id.trash).performClick();
        confirm();
        assertEquals(0, list.getAdapter().getItemCount());
        TestApp.waitUntil(() -> backendNotices().length() == 0);
    }
}
