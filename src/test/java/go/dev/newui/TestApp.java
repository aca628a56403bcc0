package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import go.dev.newui.db.MatDB;
import go.dev.newui.services.NFirebaseMessagingService;
import go.dev.newui.utility.AppParameters;

import alsarex.utility.AppControl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/**
 * Test support: the backend stand-in in-process on the port the app's setting names, the main
 * looper run until a condition holds, and the screens the app starts followed as the host would.
 */
public final class TestApp {
    private static final String PUSH_TOKEN = "push-token-of-this-phone";
    private static boolean backendStarted;
    private static NFirebaseMessagingService pushService;

    private TestApp() {
    }

    /**
     * A fresh backend from its seed and no session in memory: call it in @Before.
     */
    public static void reset() {
        if (!backendStarted) {
            BackendServer.start(URI.create(AppParameters.APP_NEW_SERVICE_TAG).getPort());
            backendStarted = true;
        } else {
            BackendServer.reset();
        }
        AppControl.Token = "";
        AppControl.ActiveActivity = null;
        // The phone's push client gives the app's push service its token.
        pushService = Robolectric.setupService(NFirebaseMessagingService.class);
        pushService.onNewToken(PUSH_TOKEN);
    }

    /**
     * The phone's push client: hands the app's push service each push waiting for its token.
     */
    public static void deliverPushes() {
        for (Map<String, String> data : BackendServer.state().takePushes(PUSH_TOKEN))
            pushService.onMessageReceived(new RemoteMessage.Builder(PUSH_TOKEN).setData(data).build());
    }

    /**
     * The screen that a tap on the shown notification with that text starts.
     */
    public static Intent notificationTap(String text) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return shadowOf(n.contentIntent).getSavedIntent();
        throw new AssertionError("no notification: " + text);
    }

    /**
     * The main screen that a tap on the shown notification with that text opens through the start.
     */
    public static NMainActivity openFromNotification(String text) {
        Robolectric.buildActivity(NSplashActivity.class, notificationTap(text)).setup();
        // The clock moves meanwhile, so the screens draw their frames: a layout that the open chat
        // or the start has asked for would otherwise hold the start's reply back.
        return next(NMainActivity.class, Duration.ofMillis(50));
    }

    /**
     * Runs the main looper (its clock advanced by step each round) until the condition holds.
     */
    public static void waitUntil(BooleanSupplier condition, Duration step) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (step.isZero()) shadowOf(Looper.getMainLooper()).idle();
            else shadowOf(Looper.getMainLooper()).idleFor(step);
        }
    }

    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, Duration.ZERO);
    }

    /**
     * The next screen the app starts, once it has asked for it.
     */
    public static Intent nextStarted() {
        return nextStarted(Duration.ZERO);
    }

    public static Intent nextStarted(Duration step) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, step);
        return next[0];
    }

    /**
     * Opens the next screen the app starts, which must be the expected one.
     */
    public static <T extends Activity> T next(Class<T> expected) {
        return next(expected, Duration.ZERO);
    }

    public static <T extends Activity> T next(Class<T> expected, Duration step) {
        Intent intent = nextStarted(step);
        assertNotNull(intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Stores the session of a seeded account as a login does, and starts the app: the main
     * screen it opens.
     */
    public static NMainActivity signIn(String idPhoneOrEmail) {
        ContentValues session = new ContentValues();
        session.put("user_id", String.valueOf(BackendServer.user(idPhoneOrEmail).id));
        session.put("token", BackendServer.tokenFor(idPhoneOrEmail));
        MatDB.getInstance(RuntimeEnvironment.getApplication()).insertTable("user", session);
        Robolectric.buildActivity(NSplashActivity.class).setup();
        return next(NMainActivity.class);
    }

    /**
     * Posts to the backend as the other phone would, signed in as the given seeded account:
     * path as in NewServiceList (e.g. "/message/send"), then key, value pairs.
     */
    public static JSONObject postAs(String idPhoneOrEmail, String path, String... keyValues) {
        StringBuilder body = new StringBuilder("platform=android&platformid=other-phone&version=1&token=")
                .append(BackendServer.tokenFor(idPhoneOrEmail));
        for (int i = 0; i < keyValues.length; i += 2) body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(AppParameters.APP_NEW_SERVICE_TAG + path).openConnection();
            http.setDoOutput(true);
            http.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = http.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
