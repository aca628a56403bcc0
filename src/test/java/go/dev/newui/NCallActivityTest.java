package go.dev.newui;

import static go.dev.newui.NVideoCallActivityTest.lastCall;
import static go.dev.newui.NVideoCallActivityTest.status;
import static go.dev.newui.NVideoCallActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import go.dev.matchandtalk.R;
import go.dev.newui.utility.OpenTokConfig;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NCallActivityTest {
    private final OtherPhone emma = new OtherPhone("2");

    @Before
    public void signedIn() {
        NVideoCallActivityTest.signedInForCalls();
        // As in an app that a push has just woken: no call set up yet.
        OpenTokConfig.whoCall = OpenTokConfig.WhoCall.none;
        OpenTokConfig.otherUsername = "";
    }

    @After
    public void hangUp() {
        emma.leave();
        NVideoCallActivityTest.restoreBackend();
    }

    /** The ringing screen that the call's push opens, showing the caller, once its poke confirms the call. */
    static NCallActivity ring(String type, String caller) {
        OpenTokConfig.CALL_KEY = "";
        TestApp.deliverPushes();
        Intent intent = TestApp.nextStarted();
        assertEquals(type, intent.getStringExtra("call_type"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The call's notification opens the same screen, until the screen clears it.
        String notice = caller + " is calling you";
        assertEquals(intent.getComponent(), TestApp.notificationTap(notice).getComponent());
        NCallActivity ringing = Robolectric.buildActivity(NCallActivity.class, intent).setup().get();
        assertThrows(AssertionError.class, () -> TestApp.notificationTap(notice));
        assertEquals(caller, ((TextView) ringing.findViewById(R.id.txtUserName)).getText().toString());
        waitFor(() -> !OpenTokConfig.CALL_KEY.isEmpty());
        return ringing;
    }

    @Test
    public void anAcceptedCallOpensTheCallScreenOnTheCallersSession() throws Exception {
        emma.call("video", "1");
        NCallActivity ringing = ring("video", "Emma");
        waitFor(() -> ((ImageView) ringing.findViewById(R.id.imgPhoto)).getDrawable() != null);

        ringing.acceptCall(null);
        NVideoCallActivity screen = NVideoCallActivityTest.open(NVideoCallActivity.class);
        waitFor(ringing::isFinishing);
        assertEquals(emma.session.getSessionId(), OpenTokConfig.SESSION_ID);
        waitFor(() -> NVideoCallActivityTest.running(screen));
        assertEquals("running", status(lastCall()));
        waitFor(() -> !emma.received.isEmpty());

        // The callee's timer counts the call up.
        TextView timer = screen.findViewById(R.id.txtTimer);
        waitFor(() -> timer.getText().toString().equals("00:00:02"), Duration.ofSeconds(1));
    }

    @Test
    public void aRejectedCallTellsTheBackendAndTheCallerHearsItDeclined() throws Exception {
        emma.call("voice", "1");
        NCallActivity ringing = ring("voice", "Emma");

        ringing.rejectCall(null);
        waitFor(ringing::isFinishing);
        waitFor(() -> "declined".equals(status(lastCall())));
        assertEquals("declined", emma.update("waiting").getJSONObject("callInfo").getString("call_status"));

        // The next call's push shows its own caller; it rings until that caller gives up.
        OtherPhone mert = new OtherPhone("3").call("video", "1");
        NCallActivity next = ring("video", "Mert");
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
}
