/*
 * Checks the web-page screen that the user menu item opens when the backend gives the member a
 * page URL, and how that page's script bridge steers the main screen when it closes. Each test
 * signs in, sets the page on the backend user, opens the screen and then calls bridge methods
 * through fromPage, as a page script would. The close value picks the outcome: "Menu" shows the
 * menu, "AppRate" opens the store listing, and another value reloads the list.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import go.dev.matchandtalk.R;
import go.dev.newui.objects.NUserData;
import go.dev.newui.utility.AppParameters;

import alsarex.utility.AppControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NGeneralWebViewActivityTest {
    private static final String PAGE = AppParameters.APP_NEW_SERVICE_TAG + "/pages/offer";

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** What the page's script reaches as window.JSInterface. */
    private static NGeneralWebViewActivity.JavaScriptInterface bridge(NGeneralWebViewActivity page) {
        // Fetches the object registered on this screen's WebView under the name the page script
        // uses, so the tests call exactly what the page would.
        WebView webView = page.findViewById(R.id.webView);
        return (NGeneralWebViewActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("JSInterface");
    }

    /** Runs a bridge call as WebView does, on its own thread. */
    private static void fromPage(Runnable call) throws InterruptedException {
        // The call runs off the main thread, so any UI work it does must be posted by the screen;
        // joining makes sure the bridge method has returned before the test checks anything, and
        // posted UI work is awaited separately with TestApp.waitUntil.
        Thread javaBridge = new Thread(call, "JavaBridge");
        javaBridge.start();
        javaBridge.join();
    }

    @Test
    public void theUsersPageOpensAtOnceAndItsCloseGoesToTheMenu() throws InterruptedException {
        NMainActivity main = TestApp.signIn("1");
        // Giving the backend user a page URL is what makes the user menu item open this screen.
        BackendServer.user("1").urlx = PAGE;
        main.findViewById(R.id.menuItemUser).performClick();
        NGeneralWebViewActivity page = TestApp.next(NGeneralWebViewActivity.class);
        assertEquals(PAGE, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        fromPage(() -> bridge(page).logEvent("offer_seen"));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("offer_seen")));
        fromPage(() -> bridge(page).closeScreen("Menu"));
        // layoutHelp is only laid out once the menu is showing, so its appearance shows the close
        // value reached the main screen.
        TestApp.waitUntil(() -> main.findViewById(R.id.layoutHelp) != null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void theRatePageOpensAtItsListPositionAndItsCloseOpensTheStore() throws InterruptedException {
        // Starting from false lets the last assertion show that closing the rate page is what set
        // the flag.
        AppControl.isShowAfterRatePopup = false;
        NMainActivity main = TestApp.signIn("1");
        BackendServer.user("1").urlx = PAGE;
        // With a scroll position the page is offered as the list's rate popup; the test waits
        // until that popup is registered and then scrolls the list to position 1, where the screen
        // opens.
        BackendServer.user("1").urlxScrollPos = 1;
        main.findViewById(R.id.menuItemUser).performClick();
        TestApp.waitUntil(() -> NUserData.getInstance().getRatePopup().hasRatePopup());
        ((RecyclerView) main.findViewById(R.id.recycler_view)).scrollToPosition(1);
        NGeneralWebViewActivity page = TestApp.next(NGeneralWebViewActivity.class);
        assertEquals(PAGE, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        fromPage(() -> bridge(page).closeScreen("AppRate"));
        Intent store = TestApp.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
        assertTrue(AppControl.isShowAfterRatePopup);
    }

    @Test
    public void aCloseWithAnotherValueRefreshesTheList() throws InterruptedException {
        NMainActivity main = TestApp.signIn("1");
        BackendServer.user("1").urlx = PAGE;
        main.findViewById(R.id.menuItemUser).performClick();
        NGeneralWebViewActivity page = TestApp.next(NGeneralWebViewActivity.class);

        // The credit changes on the backend only after the screen has opened, so the coin count
        // reading 999 proves the close fetched the list again.
        BackendServer.user("1").credit = 999;
        fromPage(() -> bridge(page).closeScreen("Done"));
        TestApp.waitUntil(() -> "999".contentEquals(((TextView) main.findViewById(R.id.txtJeton)).getText()));
        assertTrue(page.isFinishing());
    }
}
