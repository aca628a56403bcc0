/*
 * Covers live mode for a member the backend does not let host, where the live button opens a
 * waiting screen instead of a real live session. goLive builds that screen from the intent the
 * main screen started, so each test drives its lifecycle directly. An incoming call is answered
 * through the usual call screen, and the static live flags in BaseActivity show when the waiting
 * screen gives up live mode.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import go.dev.matchandtalk.R;
import go.dev.newui.utility.OpenTokConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.Backend;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NLiveFakeActivityTest {

    @Before
    public void setUp() {
        TestApp.reset();
        Backend.POLL_DELAY_MS = 20;
        OpenTokConfig.otherUsername = "";
        // With aid set to "0" the live button starts the waiting screen, as goLive asserts.
        BackendServer.user("1").aid = "0";
    }

    @After
    public void tearDown() {
        Backend.POLL_DELAY_MS = 500;
    }

    private ActivityController<NLiveFakeActivity> goLive() {
        NMainActivity main = TestApp.signIn("1");
        main.findViewById(R.id.liveModeLayoutButton).performClick();
        Intent intent = TestApp.nextStarted();
        assertEquals(NLiveFakeActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records a started intent without launching it, so the screen is built and
        // set up from that intent here.
        return Robolectric.buildActivity(NLiveFakeActivity.class, intent).setup();
    }

    @Test
    public void aMemberWithoutHostingWaitsInLiveModeAndLeavesItAfterTakingACall() {
        ActivityController<NLiveFakeActivity> fake = goLive();
        assertTrue(BaseActivity.isLiveFake);

        TestApp.postAs("3", "/call/initiate/video", "id", "1");
        // Pausing and stopping the waiting screen stands for the incoming-call screen covering it.
        fake.pause().stop();
        // the push opens the incoming-call screen, as for any call
        NCallActivity ring = NCallActivityTest.ring("video", "Mert");
        ring.findViewById(R.id.btnAccept).performClick();
        Intent call = TestApp.nextStarted();
        assertEquals(NVideoCallActivity.class.getName(), call.getComponent().getClassName());
        // Accepting marks that the waiting screen had a call.
        assertTrue(BaseActivity.isLiveFakeHadCall);

        // Coming back after a call finishes the waiting screen, and destroying it clears the live
        // flag.
        fake.restart().start().resume();
        assertTrue(fake.get().isFinishing());
        fake.pause().stop().destroy();
        assertFalse(BaseActivity.isLiveFake);
    }

    @Test
    public void theEndButtonEndsLiveMode() {
        NLiveFakeActivity fake = goLive().get();
        fake.findViewById(R.id.btnEndLiveMode).performClick();
        assertTrue(fake.isFinishing());
    }
}
