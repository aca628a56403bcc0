/*
 * Drives the login screens end to end: openLogin goes in through the splash, and the helpers type
 * into fields, pick a country from the searchable dialog and follow each started screen with
 * TestApp.next. Results are checked either by the next started activity and the session stored on
 * both sides, or by the latest alert's message when the login is refused. Each test starts from
 * TestApp.reset with no default country and no Facebook token, so nothing carries over between
 * tests.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import go.dev.matchandtalk.R;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.utility.AppParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * The account check, password login, forgot password and terms from the login screen the launcher
 * opens, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void freshInstall() {
        TestApp.reset();
        // A fresh install knows no country before the first sign-in.
        AppParameters.defaultCountryCode = null;
        // Nor a Facebook session left on the device.
        AccessToken.setCurrentAccessToken(null);
    }

    /** The launcher's way in: the splash loads the lookup tables and opens the login screen. */
    static NLoginActivity openLogin() {
        // The splash is only built; the login screen is the activity it starts, taken and created
        // through TestApp.next.
        Robolectric.buildActivity(NSplashActivity.class).setup();
        return TestApp.next(NLoginActivity.class);
    }

    /** Opens the country picker with the given button and picks the country of that dial code. */
    static void pickCountry(View button, String code) {
        button.performClick();
        // Idling lets the click's dialog appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.searchableListItems);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are DBModel.Country and are matched by the dial code without "+", so "90" finds
            // the row later shown as "+90".
            if (((DBModel.Country) list.getItemAtPosition(i)).code.equals(code)) {
                // The position also serves as the row id; no row view is needed.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails when the code is absent rather than going on with whatever country was already
        // set.
        throw new AssertionError("no country " + code);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no alert has been shown; String.valueOf turns a missing message into the text
        // "null", which never matches.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void assertMessage(String expected) {
        // Waits instead of asserting at once, since a refusal arrives only after the backend
        // request returns.
        TestApp.waitUntil(() -> expected.equals(latestMessage()));
    }

    static void assertNoSession() {
        // Locks the same state object the server's threads use, so the sessions map is read whole.
        synchronized (BackendServer.state()) {
            assertTrue(BackendServer.state().sessions.isEmpty());
        }
        // The app's local database must hold no user either.
        assertNull(MatDB.getInstance(RuntimeEnvironment.getApplication()).getUser());
    }

    /** The session the app stored is the one the backend holds for that account. */
    static void assertSessionOf(String account) {
        DBModel.User stored = MatDB.getInstance(RuntimeEnvironment.getApplication()).getUser();
        // The app stores the backend's numeric id as a string.
        assertEquals(String.valueOf(BackendServer.user(account).id), stored.id);
        synchronized (BackendServer.state()) {
            // The token the app stored must map to that account's id in the backend's sessions,
            // proving the app kept the session the server issued.
            assertEquals((Long) BackendServer.user(account).id, BackendServer.state().sessions.get(stored.token));
        }
    }

    static void assertNext(Class<?> expected) {
        // Only the started intent's class is compared; that screen is not created.
        assertEquals(expected.getName(), TestApp.nextStarted().getComponent().getClassName());
    }

    static void assertNothingStarted() {
        // Idling first records any start still queued on the looper before checking that there was
        // none.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anExistingPhoneWithAPickedCountryGoesOnToLogInWithThePassword() {
        NLoginActivity login = openLogin();
        type(login, R.id.signupText, "05550000001");
        pickCountry(login.findViewById(R.id.btnOpenCountryCode), "90");
        click(login, R.id.buttonRegister);

        NAlreadyMemberActivity member = TestApp.next(NAlreadyMemberActivity.class);
        // The password screen gets the number without its leading zero, "05550000001" becoming
        // "5550000001", and the picked code shown as "+90".
        assertEquals("5550000001", ((TextView) member.findViewById(R.id.editUserLoginID)).getText().toString());
        assertEquals("+90", ((TextView) member.findViewById(R.id.btnOpenCountryCode)).getText().toString());
        type(member, R.id.editPassword, "seed1");
        click(member, R.id.btnLogin);

        assertNext(NMainActivity.class);
        assertSessionOf("1");
    }

    @Test
    public void aNewEmailGoesToTheRegisterScreenWithTheTypedAddress() {
        NLoginActivity login = openLogin();
        // An address no account uses leads to registration rather than the password screen.
        type(login, R.id.signupText, "new.member@example.com");
        click(login, R.id.buttonRegister);

        NRegisterPhoneOrEmailActivity register = TestApp.next(NRegisterPhoneOrEmailActivity.class);
        assertEquals("new.member@example.com", ((TextView) register.findViewById(R.id.editUserEmail)).getText().toString());
        // The phone part is hidden because an e-mail was typed.
        assertEquals(View.GONE, register.findViewById(R.id.layoutPhoneZone).getVisibility());
    }

    @Test
    public void anExistingEmailLogsInWithItsPassword() {
        NLoginActivity login = openLogin();
        type(login, R.id.signupText, "emma@seed.example");
        click(login, R.id.buttonRegister);

        NAlreadyMemberActivity member = TestApp.next(NAlreadyMemberActivity.class);
        type(member, R.id.editPassword, "seed2");
        click(member, R.id.btnLogin);

        assertNext(NMainActivity.class);
        assertSessionOf("2");
    }

    @Test
    public void aWrongPasswordIsRefusedByAMessageAndStoresNoSession() {
        NLoginActivity login = openLogin();
        // This link skips the account check and opens the password screen empty.
        click(login, R.id.txtAlreadyMember);
        NAlreadyMemberActivity member = TestApp.next(NAlreadyMemberActivity.class);
        type(member, R.id.editUserLoginID, "james@seed.example");
        // "seed1" is account "1"'s password, not this address's, so the login is refused.
        type(member, R.id.editPassword, "seed1");
        click(member, R.id.btnLogin);

        assertMessage("Wrong e-mail address or password.");
        assertNothingStarted();
        assertNoSession();
    }

    @Test
    public void forgotPasswordSendsANewPasswordAndComesBackWithThePhoneFilledIn() {
        NLoginActivity login = openLogin();
        click(login, R.id.txtAlreadyMember);
        NAlreadyMemberActivity member = TestApp.next(NAlreadyMemberActivity.class);
        click(member, R.id.txtForgotPassword);

        // The intent is kept because receiveResult below must be given the same request the member
        // screen started.
        Intent forgotIntent = TestApp.nextStarted();
        NForgotPassword forgot = Robolectric.buildActivity(NForgotPassword.class, forgotIntent).setup().get();
        type(forgot, R.id.editUserLoginID, "5550000003");
        pickCountry(forgot.findViewById(R.id.btnOpenCountryCode), "44");
        click(forgot, R.id.btnSend);
        // The forgot screen finishes itself once the backend has answered.
        TestApp.waitUntil(forgot::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());

        // Hands the forgot screen's result back to the member screen as Android would on return.
        shadowOf(member).receiveResult(forgotIntent, Activity.RESULT_OK, shadowOf(forgot).getResultIntent());
        assertEquals("5550000003", ((TextView) member.findViewById(R.id.editUserLoginID)).getText().toString());
        // The member screen shows its note about returning from forgot password.
        assertEquals(View.VISIBLE, member.findViewById(R.id.txtReturnForgotPass).getVisibility());
        // The password the backend generated for this phone is read from the server, as the app
        // never shows it.
        type(member, R.id.editPassword, BackendServer.lastPassword("5550000003"));
        click(member, R.id.btnLogin);

        assertNext(NMainActivity.class);
        assertSessionOf("3");
    }

    @Test
    public void forgotPasswordByEmailLetsTheMemberLogInWithTheNewPassword() {
        NLoginActivity login = openLogin();
        click(login, R.id.txtAlreadyMember);
        NAlreadyMemberActivity member = TestApp.next(NAlreadyMemberActivity.class);
        click(member, R.id.txtForgotPassword);

        Intent forgotIntent = TestApp.nextStarted();
        NForgotPassword forgot = Robolectric.buildActivity(NForgotPassword.class, forgotIntent).setup().get();
        type(forgot, R.id.editUserLoginID, "james@seed.example");
        // No country is picked, since an e-mail needs none.
        click(forgot, R.id.btnSend);
        TestApp.waitUntil(forgot::isFinishing);

        shadowOf(member).receiveResult(forgotIntent, Activity.RESULT_OK, shadowOf(forgot).getResultIntent());
        type(member, R.id.editPassword, BackendServer.lastPassword("james@seed.example"));
        click(member, R.id.btnLogin);

        assertNext(NMainActivity.class);
        assertSessionOf("5");
    }

    @Test
    public void termsAndPrivacyShowTheBackendsText() {
        NLoginActivity login = openLogin();
        click(login, R.id.txtTermOfUse);
        NPrivacyActivity terms = TestApp.next(NPrivacyActivity.class);
        TextView content = terms.findViewById(R.id.txtContent);
        // The page text arrives from the backend after the screen opens.
        TestApp.waitUntil(() -> content.getText().length() > 0);
        String termsText = content.getText().toString();

        // The login screen is still alive after starting the terms, so its second link can be
        // clicked.
        click(login, R.id.txtPrivacyPolicies);
        NPrivacyActivity privacy = TestApp.next(NPrivacyActivity.class);
        TextView privacyContent = privacy.findViewById(R.id.txtContent);
        TestApp.waitUntil(() -> privacyContent.getText().length() > 0);
        // The two pages must differ, showing each link asks for its own text.
        assertNotEquals(termsText, privacyContent.getText().toString());
    }

    @Test
    public void anEmptyFieldAMalformedEmailOrAShortPhoneGiveTheirMessageAndNoRequest() {
        NLoginActivity login = openLogin();
        click(login, R.id.buttonRegister);
        // The empty-field message shows at once; no request is made, so nothing is awaited.
        assertEquals(login.getString(R.string.register_empty_field), latestMessage());

        type(login, R.id.signupText, "someone@nowhere");
        click(login, R.id.buttonRegister);
        assertEquals(login.getString(R.string.invalid_email), latestMessage());

        // Clears the alert history so the next check sees a new dialog and not the earlier
        // invalid_email one.
        ShadowAlertDialog.reset();
        type(login, R.id.signupText, "55");
        // Two digits are not enough to show the country button.
        assertEquals(View.GONE, login.findViewById(R.id.btnOpenCountryCode).getVisibility());
        click(login, R.id.buttonRegister);
        // The short number gets the same invalid_email message as a bad address.
        assertEquals(login.getString(R.string.invalid_email), latestMessage());
        // None of the three attempts opened a screen.
        assertNothingStarted();
    }
}
