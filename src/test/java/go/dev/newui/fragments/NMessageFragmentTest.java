/*
 * Drives the message tab of the main screen as account 1 after accounts 3 and 2 have each sent it
 * a message through the backend, so the list starts with two conversations. Tests check the rows
 * against the backend's own session list, fetched with postAs as account 1, and poll with
 * TestApp.waitUntil because list changes and backend updates happen later than the clicks. The
 * last test puts the conversations' adapter directly in a ListView to check that a swiped-open row
 * keeps its state while scrolling reuses row views.
 */
package go.dev.newui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;

import go.dev.matchandtalk.R;
import go.dev.newui.NMainActivity;
import go.dev.newui.NMessageActivity;
import go.dev.newui.TestApp;
import go.dev.newui.adapters.NMessageSessionAdapter;
import go.dev.newui.models.NMessageSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NMessageFragmentTest {
    private NMainActivity main;
    private View tab;
    private RecyclerView list;

    @Before
    public void signedIn() {
        TestApp.reset();
        // Mert's message is sent first and Emma's second, which is why Emma is expected at the
        // top.
        TestApp.postAs("3", "/message/send", "id", "1", "content", "Hello from Mert");
        TestApp.postAs("2", "/message/send", "id", "1", "content", "Hello from Emma");
        main = TestApp.signIn("1");
        main.findViewById(R.id.menuItemMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tab = main.getFragmentManager().findFragmentByTag("message").getView();
        list = tab.findViewById(R.id.listViewMessageList);
        // Waits until both conversations are shown as rows before any test body runs.
        TestApp.waitUntil(() -> list.getChildCount() == 2);
    }

    private TextView name(int row) {
        return list.getChildAt(row).findViewById(R.id.txtUserName);
    }

    private static JSONArray backendSessions() throws Exception {
        // The backend's list of account 1's conversations, read apart from the screen to check
        // that deletes reached it.
        return TestApp.postAs("1", "/message/get/sessionlist").getJSONArray("sessionList");
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void conversationsAreListedOpenedAndDeletedOneByOneThenAll() throws Exception {
        assertEquals("Emma", name(0).getText().toString());
        assertEquals("Mert", name(1).getText().toString());

        // Opening a conversation: the chat screen with that partner.
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (5, 5) on the front view of row 1, Mert's, is the tap that must open
        // the chat with account 3.
        list.getChildAt(1).findViewById(R.id.front).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent chat = TestApp.nextStarted();
        assertEquals(NMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("3", ((NMessageSession) chat.getSerializableExtra("message_session")).userID);

        // Swiping a row open shows its trash and the delete-all footer; trash and yes delete it.
        View footer = tab.findViewById(R.id.layoutFooter);
        ((SwipeLayout) list.getChildAt(0).findViewById(R.id.swipe)).open(false);
        // An open row makes the footer with the delete-all button visible.
        assertEquals(View.VISIBLE, footer.getVisibility());
        list.getChildAt(0).findViewById(R.id.trash).performClick();
        confirm();
        // The row count drops to one only once the delete is done, and the row left must be Mert.
        TestApp.waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Mert", name(0).getText().toString());
        TestApp.waitUntil(() -> {
            try {
                return backendSessions().length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The one backend session left is with account 3, matching the row still on screen.
        assertEquals("3", backendSessions().getJSONObject(0).getString("user_id"));

        // Delete all, confirmed.
        ((SwipeLayout) list.getChildAt(0).findViewById(R.id.swipe)).open(false);
        tab.findViewById(R.id.btnAllDelete).performClick();
        confirm();
        TestApp.waitUntil(() -> list.getChildCount() == 0);
        TestApp.waitUntil(() -> {
            try {
                return backendSessions().length() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // With no conversations left, the empty-data text is shown.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.txtEmptyData).getVisibility());
    }

    @Test
    public void pullToRefreshShowsANewConversationFirst() throws Exception {
        TestApp.postAs("5", "/message/send", "id", "1", "content", "Hi, James here");
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipeContainer);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, standing in for a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // James (account 5) wrote after the setup, so the refreshed list has three rows with his
        // first.
        TestApp.waitUntil(() -> list.getChildCount() == 3);
        assertEquals("James", name(0).getText().toString());
        // The refresh indicator must be off once the reload is finished.
        assertTrue(!swipe.isRefreshing());
    }

    @Test
    public void aListRowSwipedOpenFarDownKeepsItsPositionAndStaysOpenWhenScrolledAwayAndBack() {
        List<NMessageSession> sessions = new ArrayList<>();
        // Thirty rows, enough that scrolling makes the ListView reuse row views.
        for (int i = 0; i < 30; i++) {
            NMessageSession session = new NMessageSession();
            session.userName = "Member " + i;
            sessions.add(session);
        }
        // The list version of the conversations' adapter, with enough rows to reuse them.
        ListView rows = new ListView(main);
        // The two lambdas are no-op listeners; only the adapter's own record of open rows is
        // checked.
        NMessageSessionAdapter adapter = new NMessageSessionAdapter(main, R.layout.row_mymessage, sessions, position -> { }, open -> { });
        rows.setAdapter(adapter);
        main.setContentView(rows);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        scroll(rows, 100);
        ((SwipeLayout) rows.getChildAt(29 - rows.getFirstVisiblePosition())).open(false);
        // The adapter records the open row by its list position, 29, not by the reused view.
        assertEquals(Collections.singletonList(29), adapter.getOpenItems());

        scroll(rows, -100);
        // Scrolling to the start and back rebinds the reused views, so the open state has to come
        // from the adapter.
        scroll(rows, 100);
        assertTrue(adapter.isOpen(29));
        // The SwipeLayout's second child is expected shifted left, negative translationX, showing
        // the row was bound open again.
        assertTrue(((ViewGroup) rows.getChildAt(29 - rows.getFirstVisiblePosition())).getChildAt(1).getTranslationX() < 0);
    }

    /** Scrolls the list by steps to its end (or start), as a finger does, so its rows are reused. */
    private static void scroll(ListView list, int step) {
        // Stops when canScrollList reports the end, or after 100 steps at most; idling after each
        // step lets the list lay out and rebind its rows.
        for (int i = 0; i < 100 && list.canScrollList(step); i++) {
            list.scrollListBy(step);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
