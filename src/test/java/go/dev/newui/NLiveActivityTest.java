/*
 * Simulates members calling a host in live mode: each call is started through the backend and a
 * caller session publishes a stream that the host's screen subscribes to. Tests follow one call
 * from ringing through accepting, chatting and closing, and also cover a caller cancelling, a call
 * timing out unanswered and a caller's line dropping. The backend's shared state is read only
 * under its lock through call and lastPing, while the host is watched through its here button and
 * the count of caller views. Static settings changed in setUp are put back in tearDown because
 * they outlive a test.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.opentok.android.Publisher;
import com.opentok.android.Session;

import go.dev.matchandtalk.R;
import go.dev.newui.models.NMessage;
import go.dev.newui.utility.OpenTokConfig;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Backend;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NLiveActivityTest {
    /**
     * Passed to every wait that depends on the live screen's polling of the backend.
     */
    private static final Duration STEP = Duration.ofMillis(250);
    /**
     * The single simulated caller session; callIn replaces it and tearDown disconnects it so none
     * outlives its test.
     */
    private Session caller;

    @Before
    public void setUp() {
        TestApp.reset();
        // A short poll delay keeps the tests fast; it is static, so tearDown restores the usual
        // value.
        Backend.POLL_DELAY_MS = 20;
        // The call key and caller role are static too; cancelledCall waits for the key to change
        // to a new call's key, and the menu test checks that opening live mode sets the role away
        // from none.
        OpenTokConfig.CALL_KEY = "";
        OpenTokConfig.whoCall = OpenTokConfig.WhoCall.none;
        // The live screen needs network, camera and microphone, so they are granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        Backend.POLL_DELAY_MS = 500;
        if (caller != null) caller.disconnect();
        // Lets callbacks queued by the disconnect run before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NLiveActivity goLive() {
        NMainActivity main = TestApp.signIn("1");
        main.findViewById(R.id.liveModeLayoutButton).performClick();
        return TestApp.next(NLiveActivity.class);
    }

    /** A member calls the live host as the other phone: the call through the backend, its stream in the session. */
    private String callIn(String member) throws Exception {
        // Starting the call through the backend gives the session id, token and key the caller
        // needs.
        JSONObject info = TestApp.postAs(member, "/call/initiate/video", "id", "1").getJSONObject("callInfo");
        if (caller != null) caller.disconnect();
        caller = new Session.Builder(RuntimeEnvironment.getApplication(), "key", info.getString("session_id")).build();
        caller.connect(info.getString("call_token"));
        // Running the main looper delivers the connect before the caller publishes its stream.
        shadowOf(Looper.getMainLooper()).idle();
        caller.publish(new Publisher.Builder(RuntimeEnvironment.getApplication()).build());
        // The key identifies the call in the backend's call list, for call and for later updates.
        return info.getString("call_key");
    }

    /** Views of the caller that the host shows. */
    private static int callersShown(NLiveActivity live) {
        // Counts the caller views shown by the host; zero means no caller stream is displayed.
        return ((ViewGroup) live.findViewById(R.id.subscriberview)).getChildCount();
    }

    private static long lastPing(String key) {
        synchronized (BackendServer.state()) {
            return call(key).lastPing;
        }
    }

    private static Backend.Call call(String key) {
        synchronized (BackendServer.state()) {
            // Returns null when no call has this key.
            for (Backend.Call c : BackendServer.state().calls) if (c.key.equals(key)) return c;
        }
        return null;
    }

    @Test
    public void aCallerReachesTheLiveHostWhoAcceptsChatsAndCloses() throws Exception {
        NLiveActivity live = goLive();
        View here = live.findViewById(R.id.btnHere);
        // Calls only reach a host the backend has registered as live, so each test waits for that
        // first.
        TestApp.waitUntil(() -> !BackendServer.state().lives.isEmpty(), STEP);
        String key = callIn("3");

        // The here button becomes enabled once the host sees a ringing call.
        TestApp.waitUntil(here::isEnabled, STEP);
        assertEquals("running", call(key).status);
        assertTrue(here.isShown());
        TextView calling = live.findViewById(R.id.callingPerson);
        assertTrue(calling.isShown());
        assertEquals("Mert " + live.getString(R.string.call_calling), calling.getText().toString());

        here.performClick();
        // Accepting hides the here button.
        TestApp.waitUntil(() -> here.getVisibility() == View.GONE);

        TestApp.postAs("3", "/call/update", "call_key", key, "action", "sendText", "lid", "0", "text", "hello");
        ListView list = live.findViewById(R.id.listViewMessage);
        TestApp.waitUntil(() -> list.getCount() == 1, STEP);
        assertEquals("Mert: hello", ((NMessage) list.getItemAtPosition(0)).content);
        ((EditText) live.findViewById(R.id.editMessage)).setText("hi there");
        ((ViewGroup) live.findViewById(R.id.layoutMessageArea)).getChildAt(1).performClick();
        TestApp.waitUntil(() -> call(key).chat.size() == 2);
        // Each chat entry is an array whose third field holds the text, and entry 1 is the host's
        // reply after the caller's first message.
        assertEquals("hi there", call(key).chat.get(1)[2]);

        live.findViewById(R.id.btnExit).performClick();
        TestApp.waitUntil(() -> !call(key).active());
        // After the host leaves, the caller's next ping reports the call as stopped.
        assertEquals("stopped", TestApp.postAs("3", "/call/update", "call_key", key, "action", "ping", "lid", "0")
                .getJSONObject("callInfo").getString("call_status"));
        // back to waiting, the closed call's session torn down
        TestApp.waitUntil(() -> !here.isEnabled() && callersShown(live) == 0, STEP);

        live.findViewById(R.id.btnEndLiveMode).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(live::isFinishing);
        // Only one live was registered, so the first value is the host's; ending live mode closes
        // it on the backend.
        TestApp.waitUntil(() -> !BackendServer.state().lives.values().iterator().next().open);
    }

    @Test
    public void aCallerWhoLeavesBeforeTheHostJoinsLeavesTheHostWaitingForTheNext() throws Exception {
        NLiveActivity live = goLive();
        TestApp.waitUntil(() -> !BackendServer.state().lives.isEmpty(), STEP);
        // A cancelled call first makes the host drop one call before the next caller arrives.
        cancelledCall();

        String next = callIn("2");
        View here = live.findViewById(R.id.btnHere);
        TestApp.waitUntil(here::isEnabled, STEP);

        // the caller hangs up: the host is back to waiting
        TestApp.postAs("2", "/call/update", "call_key", next, "action", "callClosed");
        caller.disconnect();
        TestApp.waitUntil(() -> !here.isEnabled() && callersShown(live) == 0, STEP);

        // a cancelled caller's phone that still joins: the host finds the call over and leaves its session
        OtherPhone late = new OtherPhone("3");
        // The late phone joins a second cancelled call's session; dropped filling up shows the
        // host left that session, and the host's screen stays open throughout.
        late.join(cancelledCall().getString("session_id"));
        TestApp.waitUntil(() -> !late.dropped.isEmpty(), STEP);
        late.leave();
        assertFalse(live.isFinishing());
    }

    /** Mert calls the host and gives up once the host has the call. */
    private static JSONObject cancelledCall() throws Exception {
        JSONObject info = TestApp.postAs("3", "/call/initiate/video", "id", "1").getJSONObject("callInfo");
        String key = info.getString("call_key");
        // The static call key matching shows the host has taken the call before the caller cancels
        // it.
        TestApp.waitUntil(() -> key.equals(OpenTokConfig.CALL_KEY), STEP);
        TestApp.postAs("3", "/call/update", "call_key", key, "action", "callerCancelled");
        return info;
    }

    @Test
    public void theMenuLiveCardOpensLiveModeToo() {
        // The live_mode flag makes the menu show the live card.
        BackendServer.user("1").flags.put("live_mode", "1");
        NMainActivity main = TestApp.signIn("1");
        main.findViewById(R.id.menuItemMenu).performClick();
        TestApp.waitUntil(() -> main.findViewById(R.id.layoutLiveMode) != null);
        main.findViewById(R.id.layoutLiveMode).performClick();
        TestApp.next(NLiveActivity.class);
        assertEquals(OpenTokConfig.WhoCall.other, OpenTokConfig.whoCall);
    }

    @Test
    public void aCallNotAcceptedInTimeEndsAsLiveNotFoundAndTheNextCallerGetsThrough() throws Exception {
        NLiveActivity live = goLive();
        View here = live.findViewById(R.id.btnHere);
        TestApp.waitUntil(() -> !BackendServer.state().lives.isEmpty(), STEP);
        // The caller's credit is read before calling so the test can show a call that is never
        // accepted leaves it unchanged.
        int credit = BackendServer.user("3").credit;
        String key = callIn("3");
        TestApp.waitUntil(here::isEnabled, STEP);

        TestApp.waitUntil(() -> !call(key).active(), STEP);
        // The host never pressed here, so the backend ends the call on its own with noReply as the
        // end action.
        assertEquals("noReply", call(key).endAction);
        // a call the host never took costs the caller nothing and earns the host nothing
        assertEquals(credit, BackendServer.user("3").credit);
        assertEquals(0, BackendServer.user("1").revenueVideo);
        assertEquals("stopped", TestApp.postAs("3", "/call/update", "call_key", key, "action", "ping", "lid", "0")
                .getJSONObject("callInfo").getString("call_status"));
        // the host goes back to waiting on its own, while the caller's stream is still there
        TestApp.waitUntil(() -> !here.isEnabled() && callersShown(live) == 0, STEP);

        String next = callIn("2");
        TestApp.waitUntil(here::isEnabled, STEP);
        assertEquals("running", call(next).status);
        // the next call gets the whole accept window
        NCallActivityTest.pass(Duration.ofMillis(300));
        assertEquals("running", call(next).status);
        assertTrue(here.isEnabled());
    }

    @Test
    public void aCallerWhoseLineDropsIsNoLongerPingedByTheWaitingHost() throws Exception {
        NLiveActivity live = goLive();
        View here = live.findViewById(R.id.btnHere);
        TestApp.waitUntil(() -> !BackendServer.state().lives.isEmpty(), STEP);
        String key = callIn("3");
        TestApp.waitUntil(here::isEnabled, STEP);

        // the caller's phone loses its line: the backend still holds the call
        caller.disconnect();
        TestApp.waitUntil(() -> !here.isEnabled() && callersShown(live) == 0, STEP);
        // The first wait lets the host notice the drop and any ping already under way finish; an
        // unchanged last ping a second later shows the host stopped pinging that call.
        NCallActivityTest.pass(Duration.ofMillis(500));
        long lastPing = lastPing(key);
        NCallActivityTest.pass(Duration.ofSeconds(1));
        assertEquals(lastPing, lastPing(key));
    }
}
