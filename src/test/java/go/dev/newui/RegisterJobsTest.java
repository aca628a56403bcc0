/*
 * Drives sign-up from the login screen through the register form, the verification screen and the
 * interest choice. It then asserts what the backend stored and that a session exists. fillForm
 * always enters the same birth date, 07.03.1990, so each test can expect "1990-03-07". Codes are
 * read back from the backend with lastCode, and the pending map shows whether a register request
 * was sent at all.
 */
package go.dev.newui;

import static go.dev.newui.LoginJobsTest.assertMessage;
import static go.dev.newui.LoginJobsTest.assertNext;
import static go.dev.newui.LoginJobsTest.assertNoSession;
import static go.dev.newui.LoginJobsTest.assertNothingStarted;
import static go.dev.newui.LoginJobsTest.assertSessionOf;
import static go.dev.newui.LoginJobsTest.click;
import static go.dev.newui.LoginJobsTest.latestMessage;
import static go.dev.newui.LoginJobsTest.openLogin;
import static go.dev.newui.LoginJobsTest.pickCountry;
import static go.dev.newui.LoginJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.AccessToken;

import go.dev.matchandtalk.R;
import go.dev.newui.utility.AppParameters;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Backend;
import server.BackendServer;

/**
 * Sign-up by phone and by e-mail: the register form, the code the backend issues, the interest
 * choice and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {

    /**
     * Clears the default country code and any Facebook token so no earlier country or login
     * carries into the test.
     */
    @Before
    public void freshInstall() {
        TestApp.reset();
        AppParameters.defaultCountryCode = null;
        AccessToken.setCurrentAccessToken(null);
        // The user lets the form read the place; the device has no fix, so none is sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Picks the row of the birth-date part's list dialog that the button opens. */
    static void pickDate(Activity activity, int button, String value) {
        // Opens the list dialog for that part and clicks the first row whose item equals the
        // value. It fails with an AssertionError when no row matches, for example a year missing
        // from the list.
        click(activity, button);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(value)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + value);
    }

    /**
     * Fills name, gender and birth date. With male false the female button is checked, and the
     * backend then stores gender 2, as the phone test asserts for Lena.
     */
    static void fillForm(Activity form, String name, boolean male) {
        type(form, R.id.editUsername, name);
        ((RadioButton) form.findViewById(male ? R.id.checkMale : R.id.checkFemale)).setChecked(true);
        pickDate(form, R.id.btnSelectDay, "07");
        pickDate(form, R.id.btnSelectMonth, "03");
        pickDate(form, R.id.btnSelectYear, "1990");
    }

    @Test
    public void registerByPhoneVerifiesTheCodeChoosesInterestsAndOpensTheMainScreen() {
        NLoginActivity login = openLogin();
        type(login, R.id.signupText, "5551234567");
        // The country picked on the login screen, 49, must appear on the register form as "+49"
        // and end up as countryId 49.
        pickCountry(login.findViewById(R.id.btnOpenCountryCode), "49");
        click(login, R.id.buttonRegister);

        NRegisterPhoneOrEmailActivity register = TestApp.next(NRegisterPhoneOrEmailActivity.class);
        assertEquals("+49", ((TextView) register.findViewById(R.id.btnOpenCountryCode)).getText().toString());
        fillForm(register, "Lena", false);
        click(register, R.id.btnContinue);

        NVerifyActivity verify = TestApp.next(NVerifyActivity.class);
        type(verify, R.id.editCode, BackendServer.lastCode("5551234567"));
        click(verify, R.id.btnConfirm);

        NSelectionInterest interest = TestApp.next(NSelectionInterest.class);
        assertTrue(((RadioButton) interest.findViewById(R.id.checkFemale)).isChecked());
        click(interest, R.id.checkBothInterest);
        click(interest, R.id.btnComplete);

        assertNext(NMainActivity.class);
        Backend.User user = BackendServer.user("5551234567");
        assertEquals("Lena", user.name);
        // These values are the ones the form produced: female gives gender 2, the day, month and
        // year give 1990-03-07, and choosing both interests gives genderPref 3.
        assertEquals(2, user.gender);
        assertEquals("1990-03-07", user.birthdate);
        assertEquals(49, user.countryId);
        assertEquals(3, user.genderPref);
        assertSessionOf("5551234567");
    }

    /**
     * Registers "Tom" as male with the e-mail address and returns the verification screen that
     * opens after Continue.
     */
    static NVerifyActivity registerByEmail(String email) {
        NLoginActivity login = openLogin();
        type(login, R.id.signupText, email);
        click(login, R.id.buttonRegister);
        NRegisterPhoneOrEmailActivity register = TestApp.next(NRegisterPhoneOrEmailActivity.class);
        fillForm(register, "Tom", true);
        click(register, R.id.btnContinue);
        return TestApp.next(NVerifyActivity.class);
    }

    /**
     * The backend's pending registration entry for a login, or null when none was sent. It is read
     * under the state's lock.
     */
    static Map<String, String> pending(String login) {
        synchronized (BackendServer.state()) {
            return BackendServer.state().pending.get(login);
        }
    }

    @Test
    public void registerByEmailWithSendAgainVerifiesTheNewCode() {
        NVerifyActivity verify = registerByEmail("tom@example.com");
        Map<String, String> first = pending("tom@example.com");
        click(verify, R.id.txtSendAgain);
        // Compares by identity: the wait ends once the backend holds a different map object for
        // the address, which is the new registration the send-again click made. The code typed in
        // afterwards is the newest one.
        TestApp.waitUntil(() -> pending("tom@example.com") != first);
        type(verify, R.id.editCode, BackendServer.lastCode("tom@example.com"));
        click(verify, R.id.btnConfirm);

        NSelectionInterest interest = TestApp.next(NSelectionInterest.class);
        // With a male form the female interest comes checked by default, and keeping it gives
        // genderPref 2.
        assertTrue(((RadioButton) interest.findViewById(R.id.checkMale)).isChecked());
        assertTrue(((RadioButton) interest.findViewById(R.id.checkFemaleInterest)).isChecked());
        click(interest, R.id.btnComplete);

        assertNext(NMainActivity.class);
        assertEquals(2, BackendServer.user("tom@example.com").genderPref);
        assertSessionOf("tom@example.com");
    }

    @Test
    public void aWrongCodeGivesItsMessageAndNoSession() {
        NVerifyActivity verify = registerByEmail("tom@example.com");
        // A code other than the one the backend issued must show the message, start nothing and
        // leave no session.
        type(verify, R.id.editCode, "12345");
        click(verify, R.id.btnConfirm);

        assertMessage("The code is not correct.");
        assertNothingStarted();
        assertNoSession();
    }

    @Test
    public void thePhoneFormOpenedWithoutACountryAsksForOneBeforeSending() {
        // The splash screen is built and the activity it starts is taken from the queue, so the
        // next started intent read is the register form.
        Robolectric.buildActivity(NSplashActivity.class).setup();
        TestApp.nextStarted();
        NLoginOldActivity login = Robolectric.buildActivity(NLoginOldActivity.class).setup().get();
        click(login, R.id.btnRegisterPhone);

        NRegisterPhoneOrEmailActivity register = TestApp.next(NRegisterPhoneOrEmailActivity.class);
        // With no default country code, the country button must not show the text "null".
        assertFalse(((TextView) register.findViewById(R.id.btnOpenCountryCode)).getText().toString().contains("null"));
        fillForm(register, "Ada", false);
        type(register, R.id.editUserPhone, "5557654321");
        click(register, R.id.btnContinue);
        // A phone number without a country counts as an empty field: the message appears and
        // nothing is pending for the number.
        assertEquals(register.getString(R.string.register_empty_field), latestMessage());
        assertEquals(null, pending("5557654321"));

        pickCountry(register.findViewById(R.id.btnOpenCountryCode), "44");
        click(register, R.id.btnContinue);
        TestApp.next(NVerifyActivity.class);
        // After picking 44 the request goes out, and the pending entry carries country_id "44".
        assertEquals("44", pending("5557654321").get("country_id"));
    }

    @Test
    public void anEmptyFieldOrAMalformedEmailOnTheFormGivesItsMessageAndNoRequest() {
        NLoginActivity login = openLogin();
        type(login, R.id.signupText, "ada@example.com");
        click(login, R.id.buttonRegister);
        NRegisterPhoneOrEmailActivity register = TestApp.next(NRegisterPhoneOrEmailActivity.class);

        // With every field empty, Continue must show the empty-field message.
        click(register, R.id.btnContinue);
        assertEquals(register.getString(R.string.register_empty_field), latestMessage());

        fillForm(register, "Ada", false);
        // "ada@example" has no part after a dot in the domain and must be refused as an invalid
        // e-mail.
        type(register, R.id.editUserEmail, "ada@example");
        click(register, R.id.btnContinue);
        assertEquals(register.getString(R.string.invalid_email), latestMessage());
        assertNothingStarted();
        // An empty pending map proves that neither refused attempt reached the backend.
        synchronized (BackendServer.state()) {
            assertTrue(BackendServer.state().pending.isEmpty());
        }
    }
}
