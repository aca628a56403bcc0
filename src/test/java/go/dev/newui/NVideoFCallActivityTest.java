/*
 * Checks the random call a member gets when the backend marks them with mfc, which plays a
 * prepared video instead of a live call. playing() signs in, starts the random call, builds the
 * call screen from the intent the app started, and hands its VideoView a player that is really
 * prepared from the file the backend serves. That sets startedId, and the tests then drive the
 * screen's lifecycle through the shared controller. Each test ends by waiting for the backend log
 * to report the run, matched by that startedId.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.PicassoProvider;

import go.dev.matchandtalk.R;
import go.dev.newui.utility.OpenTokConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NVideoFCallActivityTest {
    /**
     * The player prepared in playing(), kept so a test can pass the same instance to the view's
     * completion listener.
     */
    private MediaPlayer player;

    /**
     * Every test starts from a reset app, and Picasso's provider is registered so image loading on
     * the call screen has a context. The network, camera and microphone permissions are granted so
     * the screen does not stop at a permission request.
     */
    @Before
    public void setUp() {
        TestApp.reset();
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // ShadowMediaPlayer keeps registered media info in static state, so it is cleared to keep
        // one test's data sources out of the next.
        ShadowMediaPlayer.resetStaticState();
    }

    /** The host's media engine: the file the app points the video view at, fetched and prepared. */
    private static MediaPlayer prepared(String url) throws Exception {
        // Fetches the URL the app gave the VideoView and asserts a 200 response. It then asserts
        // that bytes 4 to 7 read "ftyp", the file-type box that opens an MP4 container.
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            assertEquals("ftyp", new String(in.readAllBytes(), 4, 4));
        }
        // Registers a 3000 ms duration with no preparation delay for this data source, so the
        // shadow player has info for the prepare() call below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // the placeholder's own picture size, which the shadow player does not read from the file
        MediaPlayer player = new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 96;
            }

            @Override
            public int getVideoHeight() {
                return 160;
            }
        };
        // A MediaPlayer needs its data source before prepare(), so these two calls must stay in
        // this order.
        player.setDataSource(url);
        player.prepare();
        return player;
    }

    /**
     * Set by playing() and used by the tests to pause, stop, restart or destroy the same activity.
     */
    private ActivityController<NVideoFCallActivity> controller;

    /** The random call of a member whose payload has mfc: the fake call screen, its video prepared and playing. */
    private NVideoFCallActivity playing() throws Exception {
        // The mfc flag on account "1" is what makes the random call lead to the fake call screen
        // that the assertion below checks.
        BackendServer.user("1").mfc = true;
        NMainActivity main = TestApp.signIn("1");
        main.findViewById(R.id.menuItemRandom).performClick();
        // The app's startActivity is only recorded, so the test builds NVideoFCallActivity itself
        // from the intent that was started.
        Intent intent = TestApp.nextStarted();
        assertEquals(NVideoFCallActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(NVideoFCallActivity.class, intent).setup();
        NVideoFCallActivity call = controller.get();
        assertEquals("Emma", ((TextView) call.findViewById(R.id.txtUserName)).getText().toString());

        VideoView video = call.findViewById(R.id.videoView);
        // Waits for the VideoView to be laid out with a width above zero before reading its video
        // path. It then fires onPrepared by hand with the real player, since no playback happens
        // on its own.
        TestApp.waitUntil(() -> video.getWidth() > 0);
        player = prepared(shadowOf(video).getVideoPath());
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // startedId stays -1 until the run has an id, and the log lines the tests wait for embed
        // that id.
        TestApp.waitUntil(() -> call.startedId != -1);
        return call;
    }

    /**
     * Polls until some backend log line contains the text. The read is made while holding the
     * state object's monitor, like the other reads of BackendServer state.
     */
    private static void waitForLog(String text) {
        TestApp.waitUntil(() -> {
            synchronized (BackendServer.state()) {
                return BackendServer.state().log.stream().anyMatch(line -> line.contains(text));
            }
        });
    }

    @Test
    public void aRandomCallWithMfcPlaysTheVideoReportsItAndOffersThePurchaseScreenAtItsEnd() throws Exception {
        NVideoFCallActivity call = playing();
        TextView timer = call.findViewById(R.id.txtTimer);
        // The timer has to reach 00:00:03 while the video plays, within the 500 ms Duration passed
        // to the wait.
        TestApp.waitUntil(() -> timer.getText().toString().equals("00:00:03"), Duration.ofMillis(500));

        // Ending the video means calling the view's completion listener with the prepared player.
        // The dialog it raises is confirmed, which must start the purchase screen and finish the
        // call.
        shadowOf((VideoView) call.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(player);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(NPurchaseActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
        assertTrue(call.isFinishing());

        // The run is reported only after the activity has been destroyed, and the log expects 4 s
        // for this run.
        controller.pause().stop().destroy();
        waitForLog("fake video run " + call.startedId + " (1 video 1 with 2) ended after 4 s");
    }

    @Test
    public void leavingBeforeTheEndReportsTheRunWithoutThePurchaseScreen() throws Exception {
        // Leaving through the exit button and its confirmation finishes the screen. No started
        // activity may follow, and the log then reports a 1 s run.
        NVideoFCallActivity call = playing();
        call.findViewById(R.id.btnExit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(call::isFinishing);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        controller.pause().stop().destroy();
        waitForLog("fake video run " + call.startedId + " (1 video 1 with 2) ended after 1 s");
    }

    @Test
    public void aCallLeftAndTakenUpAgainGoesOnAsOneAndReleasesTheCameraAtItsEnd() throws Exception {
        // a call push came in earlier, so leaving the screen does not end the call
        OpenTokConfig.fromPush = true;
        // startedId is saved before the screen leaves and returns, so the final log line can be
        // matched to the run that started first.
        NVideoFCallActivity call = playing();
        int run = call.startedId;
        ViewGroup camera = call.findViewById(R.id.publisherview);
        TextView timer = call.findViewById(R.id.txtTimer);
        // Leaving the screen and coming back. Because fromPush is set, the call must go on and not
        // end.
        controller.pause().stop().restart().resume();
        // the video view's surface is back, and the video is prepared on it again
        shadowOf((VideoView) call.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(player);
        // The camera preview is still a single child after the return.
        assertEquals(1, camera.getChildCount());
        TestApp.waitUntil(() -> timer.getText().toString().equals("00:00:02"), Duration.ofMillis(500));
        // Moves the main looper's clock on by 3 s. The timer read 00:00:02 before, so one count
        // per second gives at most 00:00:05, while a doubled timer would show about 00:00:08.
        // Comparing the strings works because the format is fixed-width and zero-padded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // one second a second, not two
        assertTrue(timer.getText().toString().compareTo("00:00:05") <= 0);

        call.findViewById(R.id.btnExit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(call::isFinishing);
        // After the confirmed exit, the camera preview container must be empty.
        assertEquals(0, camera.getChildCount());
        controller.pause().stop().destroy();
        // Only the prefix is matched, because the total length of a run that was left and resumed
        // is not fixed.
        waitForLog("fake video run " + run + " (1 video 1 with 2) ended after");
    }
}
