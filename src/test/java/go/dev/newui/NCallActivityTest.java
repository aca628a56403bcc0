package go.dev.newui;

import static go.dev.newui.NVideoCallActivityTest.lastCall;
import static go.dev.newui.NVideoCallActivityTest.status;
import static go.dev.newui.NVideoCallActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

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
import org.robolectric.RuntimeEnvironment;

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

    /** The ringing screen as the push opens it for a call of the type, once it shows the caller. */
    private static NCallActivity ring(String type) {
        NCallActivity ringing = Robolectric.buildActivity(NCallActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NCallActivity.class).putExtra("call_type", type)).setup().get();
        waitFor(() -> "Emma".contentEquals(((TextView) ringing.findViewById(R.id.txtUserName)).getText()));
        return ringing;
    }

    @Test
    public void anAcceptedCallOpensTheCallScreenOnTheCallersSession() throws Exception {
        emma.call("video", "1");
        NCallActivity ringing = ring("video");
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
        NCallActivity ringing = ring("voice");

        ringing.rejectCall(null);
        waitFor(ringing::isFinishing);
        waitFor(() -> "declined".equals(status(lastCall())));
        assertEquals("declined", emma.update("waiting").getJSONObject("callInfo").getString("call_status"));
    }

    @Test
    public void theRingingScreenClosesWhenTheCallerGivesUp() throws Exception {
        emma.call("video", "1");
        NCallActivity ringing = ring("video");
        emma.update("callerCancelled");
        waitFor(ringing::isFinishing);
    }
}
