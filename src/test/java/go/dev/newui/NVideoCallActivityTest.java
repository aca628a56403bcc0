/*
 * Tests the video call screen against the in-process backend, with OtherPhone acting as account 2,
 * "emma". The static helpers here are also used by NRandomCallTest: setup for calls, backend
 * restore, clock-moving waits, screen opening, last-call lookup and dialog handling. Tests change
 * the backend statics for poll delay, maximum call length and random popup, and restoreBackend in
 * teardown resets all three. Call fields are read under the BackendServer.state() lock. The tests
 * cover a full call with chat, gifts and media switches, plus a decline, a cancel before any
 * answer, a hang-up from the other side, no reply and the maximum time.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.opentok.android.Publisher;
import com.squareup.picasso.PicassoProvider;

import go.dev.matchandtalk.R;
import go.dev.newui.models.NMessage;
import go.dev.newui.models.NUser;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import server.Backend;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NVideoCallActivityTest {
    /**
     * FRAME is the clock step for ordinary waits. SECOND is for waits on timers that count whole
     * seconds, such as the answer countdown.
     */
    static final Duration FRAME = Duration.ofMillis(50), SECOND = Duration.ofSeconds(1);
    /**
     * Emma's phone acts as account 2 from outside the app, and teardown makes it leave.
     */
    private final OtherPhone emma = new OtherPhone("2");
    private NMainActivity main;

    /** Signed in as account 1 with camera and microphone allowed, the backend answering polls at once. */
    static NMainActivity signedInForCalls() {
        TestApp.reset();
        // A 20 ms poll delay makes the backend answer polls almost at once. restoreBackend sets it
        // back to 500.
        Backend.POLL_DELAY_MS = 20;
        NMainActivity main = TestApp.signIn("1");
        // As in NMessageActivityTest: frames run only as the clock moves, so every wait moves it.
        ShadowChoreographer.setPaused(true);
        // Picasso gets its context through this content provider, which Robolectric does not start
        // on its own.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // These permissions are granted up front, so the call screen can start its camera and
        // microphone without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return main;
    }

    static void restoreBackend() {
        Backend.POLL_DELAY_MS = 500;
        Backend.MAX_CALL_SECONDS = 3600;
        Backend.RANDOM_POPUP = false;
    }

    /** Runs the looper, its clock moving by step, until the condition holds. */
    static void waitFor(BooleanSupplier condition, Duration step) {
        TestApp.waitUntil(condition, step);
    }

    static void waitFor(BooleanSupplier condition) {
        TestApp.waitUntil(condition, FRAME);
    }

    /** Opens the next screen the app starts, which must be the expected one. */
    static <T extends BaseActivity> T open(Class<T> expected) {
        Intent intent = NMessageActivityTest.started();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static Backend.Call lastCall() {
        synchronized (BackendServer.state()) {
            List<Backend.Call> calls = BackendServer.state().calls;
            // The newest call is the last one in the list. This throws if no call has been placed
            // yet.
            return calls.get(calls.size() - 1);
        }
    }

    static String status(Backend.Call call) {
        synchronized (BackendServer.state()) {
            return call.status;
        }
    }

    static boolean running(NVideoCallActivity screen) {
        // A call counts as running once the connecting overlay is gone and the timer is shown.
        return screen.findViewById(R.id.layoutConnecting).getVisibility() == View.GONE
                && screen.findViewById(R.id.txtTimer).getVisibility() == View.VISIBLE;
    }

    static List<NMessage> chat(NVideoCallActivity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.listViewMessage)).getAdapter();
        List<NMessage> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add((NMessage) adapter.getItem(i));
        return rows;
    }

    static boolean chatShows(NVideoCallActivity screen, String content) {
        for (NMessage m : chat(screen)) if (m.content.equals(content)) return true;
        return false;
    }

    /** The message dialog the screen shows, once it shows one. */
    static AlertDialog dialog() {
        // Waits until an alert exists and is showing, not merely created.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the dialog's positive button (the dialog reports the click through the looper). */
    static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click reaches the dialog through the looper, so the test waits until the dialog has
        // actually closed.
        waitFor(() -> !dialog.isShowing());
    }

    /** Ends the call by the screen's exit button, as a test that leaves a call screen open must, so that none of its polls reaches the next test. */
    static void endCall(NVideoCallActivity screen) {
        screen.findViewById(R.id.btnExit).performClick();
        confirm(dialog());
        waitFor(screen::isFinishing);
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static Publisher publisher(NVideoCallActivity screen) throws Exception {
        // Reflection on the private mPublisher field, so renaming that field breaks this helper.
        Field field = NVideoCallActivity.class.getDeclaredField("mPublisher");
        field.setAccessible(true);
        return (Publisher) field.get(screen);
    }

    /** A call to emma from the main screen, as the list, profile and chat buttons place it. */
    private NVideoCallActivity callEmma() {
        NUser user = new NUser();
        user.id = "2";
        user.name = "Emma";
        // The main screen places the video call and starts the call screen, which open then
        // builds.
        main.callToUser(user, "video");
        return open(NVideoCallActivity.class);
    }

    @Before
    public void signedIn() {
        main = signedInForCalls();
    }

    @After
    public void hangUp() {
        emma.leave();
        restoreBackend();
    }

    @Test
    public void aVideoCallFromTheChatRunsWithChatGiftsSwitchesAndHangUp() throws Exception {
        NMessageActivityTest.openChat().get().findViewById(R.id.imgVideoStatus).performClick();
        NVideoCallActivity screen = open(NVideoCallActivity.class);
        Backend.Call call = lastCall();
        assertEquals("waiting", status(call));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutCountDown).getVisibility());
        TextView countdown = screen.findViewById(R.id.txtConnectingCountDown);
        // The countdown text is filled on a later frame, so the test waits for it before checking
        // it starts at 60.
        waitFor(() -> countdown.getText().length() > 0);
        assertEquals("60", countdown.getText().toString());

        emma.answer();
        waitFor(() -> running(screen));
        assertEquals("running", status(call));
        waitFor(() -> !emma.received.isEmpty());

        ((EditText) screen.findViewById(R.id.editMessage)).setText("hello emma");
        screen.sendButtonClick(null);
        assertTrue(chatShows(screen, screen.getString(R.string.video_message_me) + ": hello emma"));
        // Emma's ping with last id 0 returns the call's chat, and the test waits until it carries
        // the sent text.
        waitFor(() -> "hello emma".equals(emma.update("ping", "lid", "0").optJSONObject("callInfo").optString("chat")));

        emma.update("sendText", "lid", "0", "text", "hi there");
        waitFor(() -> chatShows(screen, "Emma: hi there"));

        // A gift from account 2 during the call must reach the chat and play the gift_3 animation
        // drawable.
        TestApp.postAs("2", "/gift/send", "id", "1", "gift_id", "3");
        waitFor(() -> chat(screen).stream().anyMatch(m -> m.isGift && "3".equals(m.giftId)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.root).getVisibility());
        assertEquals(screen.getResources().getIdentifier("gift_3", "drawable", screen.getPackageName()),
                shadowOf(((ImageView) screen.findViewById(R.id.imgAnimGift)).getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.btnChangeMicrophone).performClick();
        // Muting the microphone and closing the camera turn both publisher streams off. A second
        // microphone press turns audio back on.
        screen.findViewById(R.id.btnCloseCamera).performClick();
        assertFalse(publisher(screen).getPublishAudio());
        assertFalse(publisher(screen).getPublishVideo());
        screen.findViewById(R.id.btnChangeMicrophone).performClick();
        assertTrue(publisher(screen).getPublishAudio());

        endCall(screen);
        waitFor(() -> "stopped".equals(status(call)));
        synchronized (BackendServer.state()) {
            // Hanging up a running call records callClosed as the end action.
            assertEquals("callClosed", call.endAction);
        }
        // Emma's phone must also see the call dropped, and its ping then reports stopped.
        waitFor(() -> !emma.dropped.isEmpty());
        assertEquals("stopped", emma.update("ping", "lid", "0").getJSONObject("callInfo").getString("call_status"));
    }

    @Test
    public void aDeclinedCallClosesWithTheDeclinedMessage() throws Exception {
        NVideoCallActivity screen = callEmma();
        // Emma learns the incoming call's key from /call/poke, because the reject update needs it.
        emma.callKey = TestApp.postAs("2", "/call/poke").getJSONObject("callInfo").getString("call_key");
        emma.update("reject");
        AlertDialog dialog = dialog();
        assertEquals(screen.getString(R.string.closeMessageDeclined), message(dialog));
        confirm(dialog);
        waitFor(screen::isFinishing);
        assertEquals("declined", status(lastCall()));
    }

    @Test
    public void hangingUpBeforeAnAnswerCancelsTheCall() {
        NVideoCallActivity screen = callEmma();
        endCall(screen);
        waitFor(() -> "stopped".equals(status(lastCall())));
        synchronized (BackendServer.state()) {
            // Hanging up before any answer records callerCancelled instead of callClosed.
            assertEquals("callerCancelled", lastCall().endAction);
        }
    }

    @Test
    public void whenTheOtherHangsUpTheCallStopsWithTheServersMessage() throws Exception {
        NVideoCallActivity screen = callEmma();
        emma.answer();
        waitFor(() -> running(screen));
        emma.update("callClosed");
        AlertDialog dialog = dialog();
        synchronized (BackendServer.state()) {
            // The dialog shows the end message that the backend stored for the call.
            assertEquals(lastCall().endMessage, message(dialog));
        }
        confirm(dialog);
        waitFor(screen::isFinishing);
    }

    @Test
    public void noAnswerWithinTheCountdownEndsTheCallAsNoReply() throws Exception {
        NVideoCallActivity screen = callEmma();
        Backend.Call call = lastCall();
        AlertDialog[] shown = new AlertDialog[1];
        // One-second steps let the answer countdown run out in few iterations. The assignment
        // inside the lambda keeps the dialog it found.
        waitFor(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null, SECOND);
        assertEquals(screen.getString(R.string.closeMessageNoReply), message(shown[0]));
        waitFor(() -> "stopped".equals(status(call)));
        synchronized (BackendServer.state()) {
            assertEquals("noReply", call.endAction);
        }
        // Afterwards, account 2's poke reports no_reply.
        assertEquals("no_reply", TestApp.postAs("2", "/call/poke").getString("status"));
    }

    @Test
    public void theMaximumTimeEndsTheCallAndOffersThePurchaseScreen() throws Exception {
        // A 3-second limit lets the timeout arrive after a few one-second steps.
        Backend.MAX_CALL_SECONDS = 3;
        NVideoCallActivity screen = callEmma();
        emma.answer();
        waitFor(() -> running(screen));
        AlertDialog[] shown = new AlertDialog[1];
        waitFor(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null, SECOND);
        assertEquals(screen.getString(R.string.closeMessageMaxTimeOut), message(shown[0]));
        confirm(shown[0]);
        // Confirming the timeout message starts the purchase screen.
        assertEquals(NPurchaseActivity.class.getName(), NMessageActivityTest.started().getComponent().getClassName());
        waitFor(screen::isFinishing);
        waitFor(() -> "stopped".equals(status(lastCall())));
        synchronized (BackendServer.state()) {
            assertEquals("maxTimeout", lastCall().endAction);
        }
    }
}
