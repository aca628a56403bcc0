/*
 * Robolectric tests drive the chat screen with account 2 against the in-process backend. They post
 * messages as either account through TestApp.postAs and read the screen's list back as NMessage
 * rows. Each test starts from a reset backend, signed in as account 1, with the choreographer
 * paused, so the app's timers and frames run only as TestApp waits move the clock in FRAME or
 * SECOND steps. Helpers open the chat the way the profile opens it, fill and send the text box,
 * and read adapter rows and status icons. The tests cover first load, sending, polling, push,
 * paging back and refused sends.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import go.dev.matchandtalk.R;
import go.dev.newui.models.NMessage;
import go.dev.newui.models.NMessageSession;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import server.Backend;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NMessageActivityTest {
    /**
     * One-second clock step, for waits that must carry the chat up to its next poll.
     */
    private static final Duration SECOND = Duration.ofSeconds(1);
    /**
     * Short clock step for waits on replies and frames; the push test relies on such waits staying
     * well short of the ten-second poll.
     */
    private static final Duration FRAME = Duration.ofMillis(50);

    @Before
    public void signedIn() {
        TestApp.reset();
        TestApp.signIn("1");
        // The sticky date header asks for a new layout at every frame: frames run only as the
        // clock moves (so a wait moves it), else idling the looper never ends.
        ShadowChoreographer.setPaused(true);
    }

    /** The chat with account 2 (emma), opened as the profile's message button opens it. */
    static ActivityController<NMessageActivity> openChat() {
        // The session carries only the other account's id and name, under the "message_session"
        // key the profile's message button also uses.
        NMessageSession session = new NMessageSession();
        session.userID = "2";
        session.userName = "Emma";
        Bundle extras = new Bundle();
        extras.putSerializable("message_session", session);
        ActivityController<NMessageActivity> chat = Robolectric.buildActivity(NMessageActivity.class,
                new Intent().putExtras(extras)).setup();
        // The call status bar turning visible is taken as the sign that the first load is done, so
        // callers can read rows right away.
        TestApp.waitUntil(() -> chat.get().findViewById(R.id.layoutCallStatus).getVisibility() == View.VISIBLE, FRAME);
        return chat;
    }

    /** The next screen the app starts (TestApp.nextStarted, with the clock moving). */
    static Intent started() {
        return TestApp.nextStarted(FRAME);
    }

    /**
     * Copies the sticky list's adapter items in display order, oldest first as the tests' indexes
     * assume; it is rebuilt on each call, so callers always see the current list.
     */
    static List<NMessage> rows(NMessageActivity chat) {
        ListAdapter adapter = ((StickyListHeadersListView) chat.findViewById(R.id.listViewMessage)).getAdapter();
        List<NMessage> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add((NMessage) adapter.getItem(i));
        return rows;
    }

    /**
     * Compares by content only, so any row with that text counts as a match.
     */
    static boolean shows(NMessageActivity chat, String content) {
        for (NMessage m : rows(chat)) if (content.equals(m.content)) return true;
        return false;
    }

    /**
     * Calls the send handler directly, as the send button's click would, passing no view.
     */
    private static void send(NMessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.editMessage)).setText(text);
        chat.sendMessage(null);
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, read through
     * Robolectric's shadow, so the shown icon can be compared with R.mipmap ids.
     */
    private static int icon(NMessageActivity chat, int id) {
        return shadowOf(((ImageView) chat.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aConversationOpensSendsAndReceivesByPolling() throws Exception {
        // Emma's fetch with focus 1 falls between account 1's first two sends, and only the first
        // of those is expected to show as read.
        TestApp.postAs("1", "/message/send", "id", "2", "content", "read by emma");
        TestApp.postAs("2", "/message/get/messagelist", "id", "1", "last_message_id", "0", "focus", "1");
        TestApp.postAs("1", "/message/send", "id", "2", "content", "not read yet");
        TestApp.postAs("2", "/message/send", "id", "1", "content", "hello from emma");

        NMessageActivity chat = openChat().get();
        List<NMessage> rows = rows(chat);
        // Three rows in send order: account 1's read and unread messages, then emma's reply, whose
        // type flag is set.
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).isRead);
        assertFalse(rows.get(1).isRead);
        assertTrue(rows.get(2).type);
        assertEquals("hello from emma", rows.get(2).content);
        assertEquals(R.mipmap.ic_menu_cam, icon(chat, R.id.imgVideoStatus));
        assertEquals(R.mipmap.ic_menu_mic, icon(chat, R.id.imgVoiceStatus));

        // Sending adds the row locally at once, stamped with the current hour, and empties the box
        // before the backend is known to hold the message.
        send(chat, "hi emma");
        assertEquals("hi emma", rows(chat).get(3).content);
        assertEquals(DateFormat.format("HH", new Date()).toString(), rows(chat).get(3).time.substring(0, 2));
        assertEquals("", ((EditText) chat.findViewById(R.id.editMessage)).getText().toString());
        // The send reaches the backend off the main thread, so the check takes the state lock and
        // waits before emma fetches.
        TestApp.waitUntil(() -> {
            synchronized (BackendServer.state()) {
                return BackendServer.state().messages.stream().anyMatch(m -> m.content.equals("hi emma"));
            }
        }, FRAME);
        // Emma's own fetch must end with the new message, showing it was stored in this
        // conversation.
        JSONArray seen = TestApp.postAs("2", "/message/get/messagelist", "id", "1", "last_message_id", "0", "focus", "1")
                .getJSONArray("messageList");
        assertEquals("hi emma", seen.getJSONObject(seen.length() - 1).getString("content"));

        // No push is delivered here, so this message can only arrive through the chat's periodic
        // poll, reached by moving the clock a second per step.
        TestApp.postAs("2", "/message/send", "id", "1", "content", "are you there?");
        TestApp.waitUntil(() -> shows(chat, "are you there?"), SECOND);
    }

    @Test
    public void aMessagePushShowsInTheOpenChatBeforeItsPollAndItsNotificationOpensTheMessagesTab() {
        NMessageActivity chat = openChat().get();
        TestApp.postAs("2", "/message/send", "id", "1", "content", "pushed to you");
        // Test-clock uptime, to measure how far the waits below move it.
        long sent = SystemClock.uptimeMillis();
        TestApp.deliverPushes();
        // The push's broadcast reloads the chat before its next poll, ten seconds after its load.
        TestApp.waitUntil(() -> shows(chat, "pushed to you"), FRAME);
        // Less than nine seconds of moved clock shows that the push, and not the ten-second poll,
        // brought the message.
        assertTrue(SystemClock.uptimeMillis() - sent < 9000);

        // Tapping the delivered notification must open the main screen on its messages fragment.
        NMainActivity main = TestApp.openFromNotification("Emma sent you a message.");
        TestApp.waitUntil(() -> main.nMessageFragment != null && main.nMessageFragment.isVisible(), FRAME);
    }

    @Test
    public void pollingGoesOnAfterComingBackFromTheProfile() {
        ActivityController<NMessageActivity> chat = openChat();
        // Leaving for the profile takes the chat through pause and stop, and restart, start and
        // resume bring it back through its full lifecycle.
        chat.get().findViewById(R.id.btnProfile).performClick();
        assertEquals(NProfileActivity.class.getName(), started().getComponent().getClassName());
        chat.pause().stop();
        chat.restart().start().resume();

        // This message can only arrive by a poll after the resume, so the poll timer has to run
        // again on the way back.
        TestApp.postAs("2", "/message/send", "id", "1", "content", "back again?");
        TestApp.waitUntil(() -> shows(chat.get(), "back again?"), SECOND);
    }

    @Test
    public void olderMessagesLoadOnSwipe() throws Exception {
        // Seeds 45 messages that alternate sender by parity (even ids from account 1), a
        // millisecond apart so their order is fixed; they are written under the state lock, the
        // lock the tests take around all backend data.
        synchronized (BackendServer.state()) {
            for (int i = 1; i <= 45; i++) {
                Backend.Message m = new Backend.Message();
                m.id = i;
                m.from = i % 2 == 0 ? 1 : 2;
                m.to = 3 - m.from;
                m.time = System.currentTimeMillis() - 100000 + i;
                m.content = "old " + i;
                BackendServer.state().messages.add(m);
            }
        }
        NMessageActivity chat = openChat().get();
        // The first load takes the newest 40, so the list starts at "old 6" (45 − 40 + 1).
        assertEquals(40, rows(chat).size());
        assertEquals("old 6", rows(chat).get(0).content);

        SwipeRefreshLayout swipe = chat.findViewById(R.id.swipeContainer);
        // The listener is read from SwipeRefreshLayout's private field, so the load-older path
        // runs without simulating a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The swipe fetches the remaining five, after which the swipe control is expected to be
        // disabled.
        TestApp.waitUntil(() -> rows(chat).size() == 45, FRAME);
        assertEquals("old 1", rows(chat).get(0).content);
        assertFalse(swipe.isEnabled());
    }

    @Test
    public void withoutCreditTheSentMessageIsTakenBackAndThePurchaseScreenOpens() {
        TestApp.postAs("2", "/message/send", "id", "1", "content", "write back");
        NMessageActivity chat = openChat().get();
        synchronized (BackendServer.state()) {
            // With no credit left, the backend refuses the next send.
            BackendServer.user("1").credit = 0;
        }
        send(chat, "no coins");
        // The refusal opens the purchase screen and removes the locally added row, leaving only
        // emma's message.
        assertEquals(NPurchaseActivity.class.getName(), started().getComponent().getClassName());
        TestApp.waitUntil(() -> rows(chat).size() == 1, FRAME);
        assertEquals("write back", rows(chat).get(0).content);
    }

    @Test
    public void aRefusedSendTakesBackItsOwnRowEvenWhenAPollRebuiltTheList() throws Exception {
        TestApp.postAs("2", "/message/send", "id", "1", "content", "first");
        NMessageActivity chat = openChat().get();
        synchronized (BackendServer.state()) {
            BackendServer.user("1").credit = 0;
        }
        TestApp.postAs("2", "/message/send", "id", "1", "content", "second");
        // A poll's reply is queued before the send's reply reaches the screen.
        for (int i = 0; i < 12; i++) shadowOf(Looper.getMainLooper()).idleFor(SECOND);
        // These real-time sleeps give requests answered off the main thread time to finish before
        // started() moves the clock to run their replies.
        Thread.sleep(500);
        send(chat, "no coins");
        Thread.sleep(500);
        started();
        // Both received messages stay, so the refused row is taken out even though the list it was
        // added to was rebuilt by the poll.
        assertEquals(2, rows(chat).size());
        assertTrue(shows(chat, "first"));
        assertTrue(shows(chat, "second"));
    }
}
