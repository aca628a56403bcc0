/*
 * Exercises the help screen reached from the menu tab: the contact form, resending a stored
 * purchase with Check my order, the question-mark sheet's FAQ, terms and privacy pages, and ending
 * the membership. openHelp gives every test the same way in, and logged reads the backend's log to
 * see what arrived there. The store double is reset after each test because the purchase test
 * changes its price and payment state.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.TestStore;

import go.dev.matchandtalk.R;
import go.dev.newui.db.MatDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import server.TestCatalogue;

@RunWith(RobolectricTestRunner.class)
public class NHelpActivityTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @After
    public void tearDown() {
        TestStore.reset();
    }

    /**
     * Opens the menu tab, waits until its help entry exists, clicks it and returns the help screen
     * that was started.
     */
    private static NHelpActivity openHelp(NMainActivity main) {
        main.findViewById(R.id.menuItemMenu).performClick();
        TestApp.waitUntil(() -> main.findViewById(R.id.layoutHelp) != null);
        main.findViewById(R.id.layoutHelp).performClick();
        return TestApp.next(NHelpActivity.class);
    }

    private static boolean logged(String text) {
        // Reads the backend log under the lock on its state, the same lock the other helpers take
        // before touching that state.
        synchronized (BackendServer.state()) {
            return BackendServer.state().log.stream().anyMatch(line -> line.contains(text));
        }
    }

    /** Picks an item of the help screen's question-mark sheet. */
    private static void pickFromSheet(NHelpActivity help, int item) {
        help.findViewById(R.id.btnQuestionMark).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's content view holds the item list as its first child; clicking by position
        // picks 0 for the FAQ, 1 for the terms and 2 for the privacy page.
        ListView list = (ListView) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(item);
    }

    @Test
    public void theContactFormIsSentAndStoredButNotEmpty() {
        NHelpActivity help = openHelp(TestApp.signIn("1"));
        // The signed-in member's email field is hidden and the phone field is filled from the
        // account.
        assertEquals(View.GONE, help.findViewById(R.id.txtEmail).getVisibility());
        assertEquals("5550000001", ((TextView) help.findViewById(R.id.txtPhoneNumber)).getText().toString());

        // An empty message is not sent: after pending work settles, nothing from member 1 is in
        // the backend log and the screen is still open.
        help.findViewById(R.id.btnSend).performClick();
        NPurchaseActivityTest.settle();
        assertFalse(logged("contact from 1"));
        assertFalse(help.isFinishing());

        ((EditText) help.findViewById(R.id.editMessage)).setText("My coins did not arrive");
        help.findViewById(R.id.btnSend).performClick();
        TestApp.waitUntil(help::isFinishing);
        // The logged line holds the sender's id, name, email part, phone and message, which is why
        // the email field can be hidden yet still appear here.
        assertTrue(logged("contact from 1: Deniz <> 5550000001: My coins did not arrive"));
        assertEquals("Your message has been sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseTheBackendRefusedIsCreditedWhenCheckMyOrderSendsItAgain() {
        TestStore.setPrice("vip_6m", 47990000, "USD", "P6M");
        NMainActivity main = TestApp.signIn("1");
        NPurchaseActivity purchase = NPurchaseActivityTest.openFromList(main);
        // the package the screen has chosen is taken off sale
        Runnable backOnSale = TestCatalogue.withdraw(purchase.selectedPackage.getId());
        // The store reports the payment as done, so buying finishes on the device even though the
        // backend refuses the withdrawn package.
        TestStore.setPaid(true);
        purchase.findViewById(R.id.btn_buy).performClick();
        TestApp.waitUntil(purchase::isFinishing);
        // The refused purchase leaves the credit at 200 but is kept in the local purchase log, and
        // that stored entry is what Check my order sends again.
        assertEquals(200, BackendServer.user("1").credit);
        assertEquals(1, MatDB.getInstance(main).getPurchaseLogs(0).size());

        // Back on sale, the resend is accepted, and the credit rises by exactly the package's
        // coins, 200 plus that count.
        backOnSale.run();
        NHelpActivity help = openHelp(main);
        help.findViewById(R.id.btnCheckMyOrder).performClick();
        TestApp.waitUntil(() -> BackendServer.user("1").credit == 200 + purchase.selectedPackage.getCoins());
        TestApp.waitUntil(() -> "Thank you, your purchase is complete.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theFaqTermsAndPrivacyOpenFromTheQuestionMark() {
        NHelpActivity help = openHelp(TestApp.signIn("1"));
        pickFromSheet(help, 0);
        NFAQActivity faq = TestApp.next(NFAQActivity.class);
        // Five children in the root mean the FAQ has been laid out; the expected prefix shows that
        // shown joins the visible texts with a bar, giving section, question and answer in order.
        TestApp.waitUntil(() -> ((ViewGroup) faq.findViewById(R.id.root)).getChildCount() == 5);
        String shown = NPurchaseActivityTest.shown(faq.findViewById(R.id.root));
        assertTrue(shown, shown.startsWith("Account|How do I change my password?|Open the menu and choose Change password."));

        pickFromSheet(help, 1);
        // Terms and privacy open in the same activity class; the header text and content tell them
        // apart.
        NPrivacyActivity terms = TestApp.next(NPrivacyActivity.class);
        TestApp.waitUntil(() -> ((TextView) terms.findViewById(R.id.txtContent)).length() > 0);
        assertEquals("Terms of use", ((TextView) terms.findViewById(R.id.txtHeader)).getText().toString());
        assertTrue(((TextView) terms.findViewById(R.id.txtContent)).getText().toString().contains("Be kind to other members."));

        pickFromSheet(help, 2);
        NPrivacyActivity privacy = TestApp.next(NPrivacyActivity.class);
        TestApp.waitUntil(() -> ((TextView) privacy.findViewById(R.id.txtContent)).length() > 0);
        assertTrue(((TextView) privacy.findViewById(R.id.txtContent)).getText().toString().contains("keeps everything in memory"));
    }

    @Test
    public void endingTheMembershipWithAReasonClosesTheAccountAndLogsOut() {
        NMainActivity main = TestApp.signIn("1");
        NHelpActivity help = openHelp(main);
        help.findViewById(R.id.txtEndMembership).performClick();
        NEndMembership end = TestApp.next(NEndMembership.class);
        // The form offers four reasons.
        assertEquals(4, ((ViewGroup) end.findViewById(R.id.radioGroup)).getChildCount());

        // Picking the radio button whose view id is 99 shows the comment box, and the backend log
        // later records that same id as the reason.
        end.findViewById(99).performClick();
        assertEquals(View.VISIBLE, end.findViewById(R.id.layoutComment).getVisibility());
        ((EditText) end.findViewById(R.id.editMessage)).setText("Moving abroad");
        end.findViewById(R.id.btnContinue).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to end your membership?", shadowOf(ask).getMessage().toString());
        // Nothing is sent until the confirmation dialog's positive button is pressed.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestApp.waitUntil(end::isFinishing);
        assertTrue(BackendServer.user("1").cancelled);
        assertTrue(logged("account 1 closed, reason 99: Moving abroad"));
        // Closing the account also removes the local user and starts the splash screen, which is
        // how the test sees the member logged out.
        assertNull(MatDB.getInstance(main).getUser());
        assertEquals(NSplashActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
    }
}
