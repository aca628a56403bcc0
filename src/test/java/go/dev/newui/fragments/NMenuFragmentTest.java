/*
 * Drives the main screen's menu tab against the in-process backend: each test signs in as seeded
 * account "1", opens the tab, clicks its views and then checks the screen the app starts or the
 * state the backend holds. Backend state is read inside synchronized blocks on
 * BackendServer.state() because the backend's copy is changed by requests served while the test
 * polls it with TestApp.waitUntil. The language test changes the process-wide locale and
 * AppControl.CurrentLanguage, which the @After method puts back so later tests start from the
 * default.
 */
package go.dev.newui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import go.dev.matchandtalk.R;
import go.dev.newui.NHelpActivity;
import go.dev.newui.NLoginActivity;
import go.dev.newui.NMainActivity;
import go.dev.newui.NProfileActivity;
import go.dev.newui.NPurchaseActivity;
import go.dev.newui.NRecordsActivity;
import go.dev.newui.NSearchActivity;
import go.dev.newui.NSplashActivity;
import go.dev.newui.NUpdatePasswordActivity;
import go.dev.newui.NUpdateProfileActivity;
import go.dev.newui.TestApp;
import go.dev.newui.db.MatDB;

import alsarex.utility.AppControl;
import alsarex.utility.ServiceOperator;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NMenuFragmentTest {
    /**
     * Captured when the test instance is built, before the test changes the default locale, so
     * defaultLanguage can restore it.
     */
    private final Locale before = Locale.getDefault();
    private NMainActivity main;
    private NMenuFragment menu;
    private View tab;

    @Before
    public void freshBackend() {
        TestApp.reset();
    }

    @After
    public void defaultLanguage() {
        AppControl.CurrentLanguage = "";
        Locale.setDefault(before);
    }

    private void openMenu() {
        main = TestApp.signIn("1");
        main.findViewById(R.id.menuItemMenu).performClick();
        // Idling the main looper lets the fragment transaction the click started run, so
        // findFragmentByTag("menu") finds the fragment and its view.
        shadowOf(Looper.getMainLooper()).idle();
        menu = (NMenuFragment) main.getFragmentManager().findFragmentByTag("menu");
        tab = menu.getView();
    }

    private String opened(int id) {
        tab.findViewById(id).performClick();
        // Waits in TestApp.nextStarted until a start is queued and returns its class; each call
        // consumes that queued start, so the next entry's check sees only its own.
        return TestApp.nextStarted().getComponent().getClassName();
    }

    private static void confirm() {
        // Clicks yes on the newest alert, then idles the looper so whatever its listener scheduled
        // runs before the test checks the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toggleByHand(Switch s) {
        long now = SystemClock.uptimeMillis();
        // A cancel event is dispatched first, so it causes no click of its own, and the switch has
        // seen touch input before performClick flips it, as a change made by hand would.
        s.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        s.performClick();
    }

    @Test
    public void summaryAndEntriesOpenTheirScreens() {
        openMenu();
        // Seeded account 1 is expected to show the name Deniz and the credit 200.
        assertEquals("Deniz", ((TextView) tab.findViewById(R.id.txtName)).getText().toString());
        assertEquals("200", ((TextView) tab.findViewById(R.id.txtCredit)).getText().toString());

        tab.findViewById(R.id.imgProfile).performClick();
        Intent profile = TestApp.nextStarted();
        assertEquals(NProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen is opened with the signed-in user's own id, passed as the string
        // extra userID.
        assertEquals("1", profile.getStringExtra("userID"));

        assertEquals(NUpdateProfileActivity.class.getName(), opened(R.id.btnProfileUpdate));
        assertEquals(NUpdateProfileActivity.class.getName(), opened(R.id.layoutProfileUpdate));
        assertEquals(NUpdatePasswordActivity.class.getName(), opened(R.id.layoutUpdatePassword));
        assertEquals(NHelpActivity.class.getName(), opened(R.id.layoutHelp));
        assertEquals(NRecordsActivity.class.getName(), opened(R.id.layoutRecords));
        assertEquals(NPurchaseActivity.class.getName(), opened(R.id.layoutPurchase));
        assertEquals(NPurchaseActivity.class.getName(), opened(R.id.layoutPurchase2));
        assertEquals(NSearchActivity.class.getName(), opened(R.id.layoutSearch));
    }

    @Test
    public void eachSwitchIsSentToTheBackendAndShownAgainFromItsReply() {
        openMenu();
        // ids and keys are parallel arrays: the switch at index i is sent to the backend under the
        // flag named keys[i].
        int[] ids = {R.id.swListing, R.id.swCamera, R.id.swVoice, R.id.swMesage, R.id.swNotifyLike, R.id.swNotifyGift,
                R.id.swNotifyMessage, R.id.swNotifyMissedCall, R.id.swNotifyAll};
        String[] keys = {"is_listed", "mobile_video", "mobile_voice", "message", "notification_like", "notification_gift",
                "notification_message", "notification_missedcall", "notification_all"};
        for (int i = 0; i < ids.length; i++) {
            Switch s = tab.findViewById(ids[i]);
            String key = keys[i];
            // Every switch starts checked for the seeded account, so one toggle must turn its flag
            // to "0".
            assertTrue(key, s.isChecked());
            toggleByHand(s);
            TestApp.waitUntil(() -> {
                synchronized (BackendServer.state()) {
                    return BackendServer.user("1").flag(key).equals("0");
                }
            });
            // The tab shown again reads the switches from the backend's reply.
            TestApp.waitUntil(() -> {
                // reloadPage runs on each round because the reply arrives later; the loop ends
                // once the reloaded tab shows the switch off.
                menu.reloadPage();
                return !s.isChecked();
            });
        }
        // After the loop notification_all is off, which leaves the single notification switches
        // disabled; turning it back on by hand enables them at once, without waiting for the
        // backend.
        assertFalse(tab.findViewById(R.id.swNotifyLike).isEnabled());
        toggleByHand(tab.findViewById(R.id.swNotifyAll));
        assertTrue(tab.findViewById(R.id.swNotifyLike).isEnabled());
    }

    @Test
    public void theChosenLanguageIsUsedAfterTheRestartAndSentToTheBackend() {
        openMenu();
        tab.findViewById(R.id.layoutLanguage).performClick();
        ListView languages = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Picks the first entry in the dialog's list, which the checks below expect to be Turkish
        // ("tr").
        languages.performItemClick(null, 0, 0);
        confirm();
        // Confirming finishes the main screen and restarts through the splash, which opens a new
        // main screen, so both are followed in that order.
        assertTrue(main.isFinishing());
        NSplashActivity splash = TestApp.next(NSplashActivity.class);
        TestApp.next(NMainActivity.class);
        assertEquals("tr", Locale.getDefault().getLanguage());
        assertEquals("tr", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The common request parameters end with &lang=tr, so the chosen language is sent to the
        // backend.
        assertTrue(ServiceOperator.ParameterString(null).endsWith("&lang=tr"));
    }

    @Test
    public void logOutEndsTheSessionAndTheNextStartAsksForALogin() {
        openMenu();
        // Kept before logging out, since logout clears AppControl.Token and the backend is then
        // checked for this session's removal.
        String token = AppControl.Token;
        tab.findViewById(R.id.layoutExit).performClick();
        confirm();
        assertTrue(main.isFinishing());
        assertEquals("", AppControl.Token);
        assertNull(MatDB.getInstance(main).getUser());
        TestApp.waitUntil(() -> {
            synchronized (BackendServer.state()) {
                return !BackendServer.state().sessions.containsKey(token);
            }
        });
        TestApp.next(NSplashActivity.class);
        // With no stored session the splash goes to the login screen instead of the main one.
        TestApp.next(NLoginActivity.class);
    }

    @Test
    public void aSubscriberChangesTheNetworkFromTheCountryList() {
        synchronized (BackendServer.state()) {
            // A subscription running one day (86400000 ms) past now makes account 1 a subscriber;
            // it is set under the same lock the reads use.
            BackendServer.user("1").subscribedUntil = System.currentTimeMillis() + 86400000L;
        }
        openMenu();
        tab.findViewById(R.id.layoutChangeNetwork).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.searchableListItems);
        int germany = 0;
        while (!countries.getItemAtPosition(germany).toString().equals("Germany")) germany++;
        countries.performItemClick(null, germany, germany);
        TestApp.waitUntil(() -> {
            synchronized (BackendServer.state()) {
                return BackendServer.user("1").listCountry.equals("49");
            }
        });
    }

    @Test
    public void changingTheNetworkWithoutASubscriptionOffersOne() {
        openMenu();
        tab.findViewById(R.id.layoutChangeNetwork).performClick();
        // Without a subscription the click asks for confirmation, and yes leads to the purchase
        // screen.
        confirm();
        assertEquals(NPurchaseActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
    }
}
