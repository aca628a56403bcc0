/*
 * Robolectric tests for random calls. Here the main screen's random button, or one of the two
 * offer screens, makes the app place a call on the backend. The test then opens the call screen
 * that the app's intent asks for. Before each test, account 1 is signed in and made ready for
 * calls. Each call screen opened goes into screens, so teardown can destroy it before the other
 * phone leaves and the backend's static settings are restored. openCallScreen checks the started
 * intent against the backend's last call before it builds the screen.
 */
package go.dev.newui;

import static go.dev.newui.NVideoCallActivityTest.lastCall;
import static go.dev.newui.NVideoCallActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Dialog;
import android.content.Intent;

import go.dev.matchandtalk.R;
import go.dev.newui.utility.CustomDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.Backend;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NRandomCallTest {
    private NMainActivity main;
    private OtherPhone other;
    /**
     * Every call screen controller opened by openCallScreen, in order of opening; teardown takes
     * each one through pause, stop and destroy.
     */
    private final List<ActivityController<? extends NVideoCallActivity>> screens = new ArrayList<>();

    @Before
    public void signedIn() {
        main = NVideoCallActivityTest.signedInForCalls();
    }

    @After
    public void hangUp() {
        // Destroyed screens poll no more, so none of their calls reaches the next test.
        screens.forEach(screen -> screen.pause().stop().destroy());
        // Only the first test creates the other phone, so the field stays null after the second
        // test.
        if (other != null) other.leave();
        NVideoCallActivityTest.restoreBackend();
    }

    /** The call screen the app opened for the backend's last call: video or voice by its type. */
    private NVideoCallActivity openCallScreen() {
        Intent intent = NMessageActivityTest.started();
        Backend.Call call = lastCall();
        // The call's fields are read under the backend state's lock, as the other helpers that
        // touch backend state do.
        synchronized (BackendServer.state()) {
            // The caller must be account 1, the account signed in by signedInForCalls.
            assertEquals(1, call.caller);
            assertEquals(call.type.equals("video") ? NVideoCallActivity.class.getName() : NVoiceCallActivity.class.getName(),
                    intent.getComponent().getClassName());
        }
        // The screen class follows the intent, not the call type: an intent naming
        // NVoiceCallActivity builds that class, and any other builds NVideoCallActivity.
        Class<? extends NVideoCallActivity> screen = intent.getComponent().getClassName().equals(NVoiceCallActivity.class.getName())
                ? NVoiceCallActivity.class : NVideoCallActivity.class;
        // setup() takes the activity through create, start and resume, so its views and polling
        // are live before the test clicks anything.
        ActivityController<? extends NVideoCallActivity> opened = Robolectric.buildActivity(screen, intent).setup();
        screens.add(opened);
        return opened.get();
    }

    @Test
    public void theMainScreensButtonPairsACallAndAnotherIsOfferedWhenItEnds() throws Exception {
        // Set for this test only; restoreBackend in teardown puts it back to false.
        Backend.RANDOM_POPUP = true;
        main.findViewById(R.id.menuItemRandom).performClick();
        NVideoCallActivity screen = openCallScreen();
        Backend.Call first = lastCall();
        // The callee of the paired call answers from the other phone, which moves the caller's
        // screen into its running state.
        other = new OtherPhone(String.valueOf(first.callee)).answer();
        waitFor(() -> NVideoCallActivityTest.running(screen));

        screen.findViewById(R.id.btnExit).performClick();
        NVideoCallActivityTest.confirm(NVideoCallActivityTest.dialog());
        // After the exit is confirmed, the next call is offered in a CustomDialog, which may show
        // only after some frames.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.btnConfirm).performClick();
        openCallScreen();
        // A different key shows that confirming the offer placed a new call rather than reopening
        // the first one.
        assertNotEquals(first.key, lastCall().key);
    }

    @Test
    public void theOfferScreensStartARandomCall() {
        // The offer screen's extras: main-screen mode, a local photo URL, two text lines and a
        // button label.
        Intent offer = new Intent(RuntimeEnvironment.getApplication(), NRandomPlusCall.class).putExtra("is_main", true)
                .putExtra("call_photo", "http://127.0.0.1/none.png").putExtra("call_w_1", "Talk now").putExtra("call_w_2", "")
                .putExtra("call_w_button", "Buy");
        NRandomPlusCall plus = Robolectric.buildActivity(NRandomPlusCall.class, offer).setup().get();
        plus.findViewById(R.id.imgRandomCall).performClick();
        openCallScreen();
        // Each offer screen finishes itself after it starts the call.
        waitFor(plus::isFinishing);

        NDarkInfoActivity dark = Robolectric.buildActivity(NDarkInfoActivity.class).setup().get();
        dark.findViewById(R.id.imgRandomCall).performClick();
        openCallScreen();
        waitFor(dark::isFinishing);
    }
}
