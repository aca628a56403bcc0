/*
 * Checks a voice call started from a chat, with the other party played by an OtherPhone on account
 * "2" that answers through the backend and joins the media session. The screen must hide the
 * camera controls, publish sound without video, and, when hung up by back press and confirmation,
 * leave the backend call stopped with endAction "callClosed". Setup, teardown and the lookups come
 * from NVideoCallActivityTest.
 */
package go.dev.newui;

import static go.dev.newui.NVideoCallActivityTest.lastCall;
import static go.dev.newui.NVideoCallActivityTest.status;
import static go.dev.newui.NVideoCallActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import go.dev.matchandtalk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NVoiceCallActivityTest {
    /**
     * Emma's phone: its requests go to the backend as account "2", and it joins the call's session
     * once it answers.
     */
    private final OtherPhone emma = new OtherPhone("2");

    @Before
    public void signedIn() {
        NVideoCallActivityTest.signedInForCalls();
    }

    @After
    public void hangUp() {
        // Disconnects Emma's session if she joined, before the backend is restored.
        emma.leave();
        NVideoCallActivityTest.restoreBackend();
    }

    @Test
    public void aVoiceCallFromTheChatRunsWithSoundAloneAndHangsUp() throws Exception {
        NMessageActivityTest.openChat().get().findViewById(R.id.imgVoiceStatus).performClick();
        NVoiceCallActivity screen = NVideoCallActivityTest.open(NVoiceCallActivity.class);
        assertEquals("voice", lastCall().type);
        assertEquals(View.GONE, screen.findViewById(R.id.btnCloseCamera).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.publisherview).getVisibility());

        emma.answer();
        // The backend reports "running" only after Emma has answered and the screen shows the call
        // as running.
        waitFor(() -> NVideoCallActivityTest.running(screen));
        assertEquals("running", status(lastCall()));
        assertFalse(NVideoCallActivityTest.publisher(screen).getPublishVideo());
        assertTrue(NVideoCallActivityTest.publisher(screen).getPublishAudio());

        screen.onBackPressed();
        NVideoCallActivityTest.confirm(NVideoCallActivityTest.dialog());
        waitFor(screen::isFinishing);
        waitFor(() -> "stopped".equals(status(lastCall())));
        // endAction is read while holding the state object's monitor, which the backend state is
        // shared under.
        synchronized (BackendServer.state()) {
            assertEquals("callClosed", lastCall().endAction);
        }
    }
}
