/*
 * Tests the called side of a call: an OtherPhone acts as the caller against the backend, whose
 * push TestApp.deliverPushes hands to the app. ring checks the push's intent and notification,
 * opens NCallActivity and waits until the screen has set OpenTokConfig.CALL_KEY from the call.
 * Tests then accept, reject, let the caller give up, or destroy the ringing screen, and check
 * OpenTokConfig, the backend's call status and the ring tone. Setup clears OpenTokConfig's static
 * call fields, and teardown makes the caller leave and restores the backend.
 */
package go.dev.newui;

import static go.dev.newui.NVideoCallActivityTest.lastCall;
import static go.dev.newui.NVideoCallActivityTest.status;
import static go.dev.newui.NVideoCallActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import go.dev.matchandtalk.R;
import go.dev.newui.objects.RingToneManager;
import go.dev.newui.utility.OpenTokConfig;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class NCallActivityTest {
    /**
     * The caller is account "2"; its calls below go to account "1".
     */
    private final OtherPhone emma = new OtherPhone("2");

    @Before
    public void signedIn() {
        NVideoCallActivityTest.signedInForCalls();
        // As in an app that a push has just woken: no call set up yet.
        OpenTokConfig.whoCall = OpenTokConfig.WhoCall.none;
        OpenTokConfig.otherUsername = "";
        OpenTokConfig.otherUserPhoto = "";
    }

    @After
    public void hangUp() {
        emma.leave();
        NVideoCallActivityTest.restoreBackend();
    }

    /** The ringing screen that the call's push opens, showing the caller, once its poke confirms the call. */
    static NCallActivity ring(String type, String caller) {
        // Emptied so the wait at the end can tell when the screen has fetched the call.
        OpenTokConfig.CALL_KEY = "";
        TestApp.deliverPushes();
        Intent intent = TestApp.nextStarted();
        assertEquals(type, intent.getStringExtra("call_type"));
        // Only the NEW_TASK bit is compared; other flags may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The call's notification opens the same screen, until the screen clears it.
        String notice = caller + " is calling you";
        // Before the screen exists, tapping the call's notification opens the same component as
        // the push.
        assertEquals(intent.getComponent(), TestApp.notificationTap(notice).getComponent());
        NCallActivity ringing = Robolectric.buildActivity(NCallActivity.class, intent).setup().get();
        // Once the screen is created, tapping that notification must fail, as the screen has
        // removed it.
        assertThrows(AssertionError.class, () -> TestApp.notificationTap(notice));
        assertEquals(caller, ((TextView) ringing.findViewById(R.id.txtUserName)).getText().toString());
        // CALL_KEY turning non-empty marks that the screen has the call's details.
        waitFor(() -> !OpenTokConfig.CALL_KEY.isEmpty());
        return ringing;
    }

    @Test
    public void anAcceptedCallOpensTheCallScreenOnTheCallersSession() throws Exception {
        emma.call("video", "1");
        NCallActivity ringing = ring("video", "Emma");
        // The caller's photo loads after the screen opens.
        waitFor(() -> ((ImageView) ringing.findViewById(R.id.imgPhoto)).getDrawable() != null);

        // acceptCall is called directly, with no view.
        ringing.acceptCall(null);
        NVideoCallActivity screen = NVideoCallActivityTest.open(NVideoCallActivity.class);
        waitFor(ringing::isFinishing);
        // The called side joins the caller's session, not a new one.
        assertEquals(emma.session.getSessionId(), OpenTokConfig.SESSION_ID);
        waitFor(() -> NVideoCallActivityTest.running(screen));
        assertEquals("running", status(lastCall()));
        // The caller's phone receives something from the called side once the call runs.
        waitFor(() -> !emma.received.isEmpty());

        // The callee's timer counts the call up.
        TextView timer = screen.findViewById(R.id.txtTimer);
        // Waited at most one second, so the timer must be counting from when the call started
        // running, shown as HH:MM:SS.
        waitFor(() -> timer.getText().toString().equals("00:00:02"), Duration.ofSeconds(1));
        NVideoCallActivityTest.endCall(screen);
    }

    @Test
    public void aRejectedCallTellsTheBackendAndTheCallerHearsItDeclined() throws Exception {
        emma.call("voice", "1");
        NCallActivity ringing = ring("voice", "Emma");

        // As on a push that woke the app: no main screen, so the reject opens the start screen, once.
        NMainActivity main = NMainActivity.instance;
        // Clearing the static instance makes the reject behave as in an app with no main screen;
        // it is restored below for later code.
        NMainActivity.instance = null;
        ringing.rejectCall(null);
        waitFor(ringing::isFinishing);
        assertEquals(NSplashActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
        waitFor(() -> "declined".equals(status(lastCall())));
        assertEquals("declined", emma.update("waiting").getJSONObject("callInfo").getString("call_status"));
        // A second with no further start proves the start screen opened only once.
        pass(Duration.ofSeconds(1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        NMainActivity.instance = main;

        // The next call's push shows its own caller; it rings until that caller gives up.
        OtherPhone mert = new OtherPhone("3").call("video", "1");
        NCallActivity next = ring("video", "Mert");
        // Ending the call from the caller's side closes the new ringing screen.
        mert.update("callerCancelled");
        mert.leave();
        waitFor(next::isFinishing);
    }

    @Test
    public void theRingingScreenClosesWhenTheCallerGivesUp() throws Exception {
        emma.call("video", "1");
        NCallActivity ringing = ring("video", "Emma");
        emma.update("callerCancelled");
        waitFor(ringing::isFinishing);
    }

    /** Runs the looper for a while of real time, its clock moving as in waitFor. */
    static void pass(Duration time) {
        long end = System.currentTimeMillis() + time.toMillis();
        // The condition only turns true after end, so waitFor keeps running the looper until then.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aRingingScreenOpenedWithoutTheCallTypeTakesTheCallFromThePoke() throws Exception {
        emma.call("video", "1");
        OpenTokConfig.CALL_KEY = "";
        // Built with no intent, so no call_type extra reaches the screen.
        NCallActivity ringing = Robolectric.buildActivity(NCallActivity.class).setup().get();
        waitFor(() -> ((ImageView) ringing.findViewById(R.id.imgPhoto)).getDrawable() != null);
        assertEquals("Emma", ((TextView) ringing.findViewById(R.id.txtUserName)).getText().toString());

        ringing.acceptCall(null);
        NVideoCallActivity screen = NVideoCallActivityTest.open(NVideoCallActivity.class);
        waitFor(ringing::isFinishing);
        NVideoCallActivityTest.endCall(screen);
    }

    @Test
    public void aRingingScreenThatIsDestroyedRingsNoMore() throws Exception {
        // the host's media engine plays the ring tone
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        emma.call("voice", "1");
        OpenTokConfig.CALL_KEY = "";
        ActivityController<NCallActivity> ringing = Robolectric.buildActivity(NCallActivity.class,
                new Intent().putExtra("call_type", "voice")).setup();
        waitFor(() -> !OpenTokConfig.CALL_KEY.isEmpty());
        waitFor(RingToneManager.getInstance()::isPlaying);
        // Runs the full teardown; the ring must stop with it.
        ringing.pause().stop().destroy();
        // Two seconds pass so that a tone started again later would be caught.
        pass(Duration.ofSeconds(2));
        assertFalse(RingToneManager.getInstance().isPlaying());
    }
}
