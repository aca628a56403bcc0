/*
 * Checks the main screen's tabs, badges and back handling, the screens opened from push
 * notifications, how the screen behaves with ads switched on, and how RequestHandler sends a named
 * request and hands the reply to the running screen. Backend actions from other members are posted
 * before sign-in so the first load already shows them. The ads switch and user data are reset
 * after each test because they are static.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;

import go.dev.matchandtalk.R;
import com.squareup.picasso.PicassoProvider;

import go.dev.newui.fragments.BaseFragment;
import go.dev.newui.objects.NUserData;
import go.dev.newui.utility.AppParameters;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Backend;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NMainActivityTest {

    @Before
    public void freshBackend() {
        TestApp.reset();
    }

    @After
    public void adsOff() {
        Backend.SHOW_ADS = false;
        NUserData.getInstance().resetData();
    }

    @Test
    public void theTabsSwitchWithTheUnreadBadgesAndBackReturnsToTheListThenAsksBeforeLeaving() {
        // A message from member 2 and a like from member 3, posted before sign-in, give unread
        // counts to both badges on first load.
        TestApp.postAs("2", "/message/send", "id", "1", "content", "hello");
        TestApp.postAs("3", "/relation/addLike", "id", "1");
        NMainActivity main = TestApp.signIn("1");
        TestApp.waitUntil(() -> main.nUserListFragment != null && main.nUserListFragment.isVisible());

        TextView messages = main.findViewById(R.id.txtCountMessage), notices = main.findViewById(R.id.txtCountNotify);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, messages.getVisibility());
        assertEquals("1", messages.getText().toString());
        // The expected notice badge is the number of new notices the backend holds for member 1,
        // counted under the lock on its state.
        long newNotices;
        synchronized (BackendServer.state()) {
            newNotices = BackendServer.state().notices.stream().filter(n -> n.owner == 1 && n.isNew).count();
        }
        assertTrue(newNotices > 0);
        assertEquals(String.valueOf(newNotices), notices.getText().toString());

        main.findViewById(R.id.menuItemMessage).performClick();
        TestApp.waitUntil(() -> main.nMessageFragment != null && main.nMessageFragment.isVisible());
        assertTrue(main.nUserListFragment.isHidden());
        main.findViewById(R.id.menuItemNotify).performClick();
        TestApp.waitUntil(() -> main.nNotificationFragment != null && main.nNotificationFragment.isVisible());
        main.findViewById(R.id.menuItemMenu).performClick();
        TestApp.waitUntil(() -> main.nMenuFragment != null && main.nMenuFragment.isVisible());
        assertTrue(main.nMessageFragment.isHidden() && main.nNotificationFragment.isHidden());
        // The shared fragment instance follows the tab that is showing.
        assertSame(main.nMenuFragment, BaseFragment.instance);

        // The first back press from another tab returns to the list without leaving.
        main.onBackPressed();
        TestApp.waitUntil(() -> main.nUserListFragment.isVisible());
        assertTrue(main.nMenuFragment.isHidden());
        assertFalse(main.isFinishing());

        // A back press on the list asks before leaving, and only the positive button finishes the
        // screen.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.askIfYouWant), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void noticePushesOpenTheNotificationsTabAndTheProfileOfAMemberComingOnlineOverTheList() {
        // Registers Picasso's provider so image loading on the profile has a context.
        Robolectric.setupContentProvider(PicassoProvider.class);
        TestApp.signIn("1");
        NProfileActivity lena = NProfileActivityTest.openProfile("4");
        lena.findViewById(R.id.checkNotifyMe).performClick();
        // Turning on notify-me for member 4 is what makes member 4 coming online produce a push
        // for member 1.
        NProfileActivityTest.backendHolds(() -> BackendServer.user("1").notifyMe.contains(4L));
        TestApp.postAs("3", "/relation/addLike", "id", "1");
        TestApp.postAs("4", "/service/initiate");
        TestApp.deliverPushes();

        // A like notice opens the notifications tab, while an online notice opens the member's
        // profile on top of the list.
        NMainActivity liked = TestApp.openFromNotification("Mert liked you.");
        TestApp.waitUntil(() -> liked.nNotificationFragment != null && liked.nNotificationFragment.isVisible());
        NMainActivity online = TestApp.openFromNotification("Lena is online now.");
        Intent profile = TestApp.nextStarted();
        assertEquals(NProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("4", profile.getStringExtra("userID"));
        TestApp.waitUntil(() -> online.nUserListFragment != null && online.nUserListFragment.isVisible());
    }

    @Test
    public void withAdsSwitchedOnNoAdIsServedAndTheListAndAProfileStillWork() {
        Backend.SHOW_ADS = true;
        Robolectric.setupContentProvider(PicassoProvider.class);
        NMainActivity main = TestApp.signIn("1");
        TestApp.waitUntil(() -> main.nUserListFragment != null && main.nUserListFragment.userList != null
                && !main.nUserListFragment.userList.isEmpty());
        View list = main.nUserListFragment.getView();
        // With ads on, the ad area is shown but stays empty because no ad is served.
        assertEquals(View.VISIBLE, list.findViewById(R.id.adContainer).getVisibility());
        assertEquals(0, ((ViewGroup) list.findViewById(R.id.adViewHolder)).getChildCount());

        Intent intent = new Intent(main, NProfileActivity.class).putExtra("userID", "2");
        // The profile is built directly from an intent, and its scroll view becoming visible shows
        // it loaded.
        NProfileActivity profile = Robolectric.buildActivity(NProfileActivity.class, intent).setup().get();
        TestApp.waitUntil(() -> profile.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) profile.findViewById(R.id.adViewHolder)).getChildCount());
        profile.onBackPressed();
        TestApp.waitUntil(profile::isFinishing);
    }

    /** A screen whose reply handler RequestHandler finds by its name. */
    public static class Replies extends BaseActivity {
        /**
         * Set by the reply handler; the test polls it to know the reply arrived.
         */
        JSONObject reply;

        public void shown(JSONObject response) {
            reply = response;
        }
    }

    @Test
    public void aNamedRequestShowsItsOverlaySendsGetValuesWholeAndAnswersTheRunningScreen() throws Exception {
        Replies screen = Robolectric.buildActivity(Replies.class).setup().get();
        RelativeLayout overlay = new RelativeLayout(screen);
        overlay.setVisibility(View.GONE);
        // The URL ends in a question mark, so the request is expected to append the encoded
        // parameters after it.
        CustomRequest get = new CustomRequest().url(AppParameters.APP_NEW_SERVICE_TAG + "/?");
        get.method = Request.Method.GET;
        get.parameters = new JSONObject().put("note", "a b&c=d");
        get.handler = "shown";
        RequestHandler handler = new RequestHandler(screen, overlay);
        handler.request(get);
        // The overlay is shown while the request is in flight and hidden once the reply is
        // handled.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Reading the query back decodes it, so getting "a b&c=d" whole shows the space, ampersand
        // and equals sign were encoded instead of splitting the value.
        assertEquals("a b&c=d", Uri.parse(get.url).getQueryParameter("note"));
        TestApp.waitUntil(() -> screen.reply != null);
        assertTrue(screen.reply.getBoolean("result"));
        assertEquals(View.GONE, overlay.getVisibility());
        // Stopping the Volley queue ends its dispatcher threads.
        handler.requestQueue.stop();
    }
}
