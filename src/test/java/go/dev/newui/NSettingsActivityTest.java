/*
 * Tests the settings screen for account 1. Before each test, the backend is reset. After each
 * test, the app language is cleared and the default locale saved when the test object was made is
 * put back, because the language test changes both. open sets or clears the subscription, signs in
 * and builds the settings screen. opened clicks a row and returns the class name of the next
 * started activity. confirm presses the latest alert's positive button and runs the looper so the
 * click takes effect.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import go.dev.matchandtalk.R;

import alsarex.utility.AppControl;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NSettingsActivityTest {
    /**
     * Captured when the test object is built, before the test can change the default locale.
     */
    private final Locale before = Locale.getDefault();
    private NSettingsActivity settings;

    @Before
    public void freshBackend() {
        TestApp.reset();
    }

    @After
    public void defaultLanguage() {
        AppControl.CurrentLanguage = "";
        Locale.setDefault(before);
    }

    private void open(boolean subscriber) {
        synchronized (BackendServer.state()) {
            // A subscriber's subscription ends 86400000 ms (one day) from now. A non-subscriber
            // gets 0.
            BackendServer.user("1").subscribedUntil = subscriber ? System.currentTimeMillis() + 86400000L : 0;
        }
        TestApp.signIn("1");
        settings = Robolectric.buildActivity(NSettingsActivity.class).setup().get();
    }

    private String opened(int id) {
        settings.findViewById(id).performClick();
        return TestApp.nextStarted().getComponent().getClassName();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachRowOpensItsScreenAndAPurchaseClosesTheSettings() {
        open(false);
        assertEquals(NUpdateProfileActivity.class.getName(), opened(R.id.layoutProfileUpdate));
        assertEquals(NNotificationSettings.class.getName(), opened(R.id.layoutNotifySettings));
        assertEquals(NEndMembership.class.getName(), opened(R.id.layoutEndMembership));
        assertEquals(NUpdatePasswordActivity.class.getName(), opened(R.id.layoutUpdatePassword));
        settings.findViewById(R.id.layoutPackageInfo).performClick();
        // For a non-subscriber, the package row starts the purchase screen for a result.
        Intent purchase = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(NPurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // An OK result from the purchase makes the settings screen finish and pass OK back to its
        // own caller.
        shadowOf(settings).receiveResult(purchase, Activity.RESULT_OK, null);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void aSubscriberSeesThePackageInformation() {
        open(true);
        settings.findViewById(R.id.layoutPackageInfo).performClick();
        NPackageInfo info = TestApp.next(NPackageInfo.class);
        LinearLayout root = info.findViewById(R.id.root);
        // The package information arrives from the backend, so the test waits for its two rows.
        TestApp.waitUntil(() -> root.getChildCount() == 2);
        assertEquals("Free messages", ((TextView) root.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Subscribers see every like in their notifications.",
                ((TextView) root.getChildAt(1).findViewById(R.id.txtContent)).getText().toString());
    }

    @Test
    public void theLanguageRowSwitchesToTurkishAfterTheRestart() {
        open(false);
        settings.findViewById(R.id.btnChangeLanguage).performClick();
        ((ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        confirm();
        assertTrue(settings.isFinishing());
        // The restart goes through the splash screen first and then the main screen.
        TestApp.next(NSplashActivity.class);
        NMainActivity main = TestApp.next(NMainActivity.class);
        assertEquals("tr", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("tr", AppControl.CurrentLanguage);
    }

    @Test
    public void exitLogsOut() {
        open(false);
        settings.findViewById(R.id.layoutExit).performClick();
        confirm();
        assertTrue(settings.isFinishing());
        // Logging out clears the stored token and sends the app through the splash screen to
        // login.
        assertEquals("", AppControl.Token);
        TestApp.next(NSplashActivity.class);
        TestApp.next(NLoginActivity.class);
    }
}
