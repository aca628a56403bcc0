/*
 * Robolectric tests of the profile screen against the in-process backend: each test signs in,
 * waits for the user list to load, then opens a profile either by tapping a list card or directly
 * by user id. Taps on the profile's buttons are checked both on screen (toasts, panels, started
 * activities) and in backend state read under its lock. The profile's back result is handed to the
 * main activity to check that the list row follows. Tests cover another member's data and actions,
 * block and report through the bottom sheet, chat and call launch, gifts with enough and too
 * little credit, and the member's own profile.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;

import go.dev.matchandtalk.R;
import go.dev.newui.fragments.NUserListFragment;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.NUserData;
import go.dev.newui.utility.OpenTokConfig;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NProfileActivityTest {

    @Before
    public void freshBackend() {
        TestApp.reset();
        // Picasso takes its context from this provider, so it has to be registered for profile
        // photos to load under Robolectric.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    /**
     * Signing in returns the main screen; the list counts as ready once its fragment holds at
     * least one user.
     */
    private static NUserListFragment openList(String account) {
        NMainActivity main = TestApp.signIn(account);
        TestApp.waitUntil(() -> main.nUserListFragment != null && main.nUserListFragment.userList != null
                && !main.nUserListFragment.userList.isEmpty());
        return main.nUserListFragment;
    }

    /** The profile of that user as the app opens it, with its data loaded. */
    static NProfileActivity openProfile(String userId) {
        // Built as the app builds it, with only the userID extra; each test signs in through
        // openList before calling this.
        Intent intent = new Intent(BaseActivity.instance, NProfileActivity.class).putExtra("userID", userId);
        NProfileActivity profile = Robolectric.buildActivity(NProfileActivity.class, intent).setup().get();
        TestApp.waitUntil(() -> profile.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        return profile;
    }

    /**
     * Waits until the condition holds, evaluating it under the backend state lock so its reads
     * don't overlap the server's writes.
     */
    static void backendHolds(BooleanSupplier condition) {
        TestApp.waitUntil(() -> {
            synchronized (BackendServer.state()) {
                return condition.getAsBoolean();
            }
        });
    }

    /**
     * Finds a list row by user id and fails the test if there is none.
     */
    private static NUser row(NUserListFragment list, String id) {
        for (NUser u : list.userList) if (u.id.equals(id)) return u;
        throw new AssertionError("no row " + id);
    }

    @Test
    public void aProfileFromTheListShowsItsDataAndBackCarriesTheLikeAndFriendToTheRow() {
        NUserListFragment list = openList("1");
        NMainActivity main = (NMainActivity) list.getActivity();
        // Idling lays out the recycler view, so position 0 has a view holder to click.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) list.getView().findViewById(R.id.recycler_view))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();
        Intent started = TestApp.nextStarted();
        // The first card in account 1's list is account 2, Emma.
        assertEquals("2", started.getStringExtra("userID"));
        NProfileActivity profile = Robolectric.buildActivity(NProfileActivity.class, started).setup().get();
        TestApp.waitUntil(() -> profile.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);

        // The header starts with the name followed by a comma and the age; the about text, zodiac,
        // two interests and first slide come from Emma's seeded data.
        assertTrue(((TextView) profile.findViewById(R.id.txtHeader)).getText().toString().startsWith("Emma, "));
        assertEquals("Books and long walks.", ((TextView) profile.findViewById(R.id.txtAboutMe)).getText().toString());
        assertEquals("Virgo", ((TextView) profile.findViewById(R.id.txtZodiacName)).getText().toString());
        assertEquals(2, ((GridView) profile.findViewById(R.id.gridViewInterest)).getAdapter().getCount());
        assertTrue(((SliderLayout) profile.findViewById(R.id.slider)).getCurrentSlider().getUrl().endsWith("/photos/ba68c8.png"));

        profile.findViewById(R.id.btnLike).performClick();
        profile.findViewById(R.id.btnFavorite).performClick();
        // The favorite toast fills the member's name into a format string.
        assertEquals(String.format(profile.getString(R.string.profile_add_favorite_message), "Emma"), ShadowToast.getTextOfLatestToast());
        Backend.User me = BackendServer.user("1");
        // Like and favorite show up in account 1's likes and friends sets on the backend.
        backendHolds(() -> me.likes.contains(2L) && me.friends.contains(2L));

        profile.onBackPressed();
        assertTrue(profile.isFinishing());
        // Robolectric doesn't return results to the caller on its own, so the test hands the
        // profile's result code and intent to the main activity, and the list row must then carry
        // both flags.
        shadowOf(main).receiveResult(started, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertTrue(row(list, "2").isLike);
        assertTrue(row(list, "2").isFavorite);
    }

    @Test
    public void theProfileUnfriendsAsksToBeToldBlocksUnblocksAndReports() {
        synchronized (BackendServer.state()) {
            // Account 4 starts as a friend, so the favorite button below removes it.
            BackendServer.user("1").friends.add(4L);
        }
        openList("1");
        NProfileActivity profile = openProfile("4");
        Backend.User me = BackendServer.user("1");

        profile.findViewById(R.id.btnFavorite).performClick();
        // Removing the friend reveals the notify-me row, and checking it adds account 4 to
        // notifyMe.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutNotifyMe).getVisibility());
        profile.findViewById(R.id.checkNotifyMe).performClick();
        assertEquals(profile.getString(R.string.profile_add_notify_message), ShadowToast.getTextOfLatestToast());
        backendHolds(() -> !me.friends.contains(4L) && me.notifyMe.contains(4L));

        // Sheet item 1 toggles the block: the first choice blocks and the second unblocks.
        chooseFromSheet(profile, 1);
        backendHolds(() -> me.blocks.contains(4L));
        chooseFromSheet(profile, 1);
        backendHolds(() -> !me.blocks.contains(4L));

        // Item 0 reports the member; success shows a toast and the backend logs the report.
        chooseFromSheet(profile, 0);
        TestApp.waitUntil(() -> profile.getString(R.string.help_send_success).equals(ShadowToast.getTextOfLatestToast()));
        backendHolds(() -> BackendServer.state().log.stream().anyMatch(l -> l.contains("reported user: 4")));
    }

    /**
     * Opens the block sheet and clicks one row: the first idle lets the dialog show, its list is
     * the first child of the dialog's content view, and the second idle runs the choice's handler.
     */
    private static void chooseFromSheet(NProfileActivity profile, int item) {
        profile.findViewById(R.id.btnBlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView items = (ListView) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(items).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theProfileOpensTheChatAndTheCallScreenForThatMember() {
        openList("1");
        NProfileActivity profile = openProfile("3");
        profile.findViewById(R.id.btnMessage).performClick();
        // The chat is started with a serialized session for account 3.
        Intent chat = TestApp.nextStarted();
        assertEquals(NMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("3", ((NMessageSession) chat.getSerializableExtra("message_session")).userID);

        profile.findViewById(R.id.btnCamera).performClick();
        assertEquals(NVideoCallActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
        // Starting the video call stores the other member in OpenTokConfig's static fields.
        assertEquals("3", OpenTokConfig.otherUserId);
        assertEquals("Mert", OpenTokConfig.otherUsername);
    }

    /**
     * Opens the gift panel, picks the first gift, which then shows as selected, and sends it;
     * callers check the outcome.
     */
    private static void pickFirstGiftAndSend(NProfileActivity profile) {
        profile.findViewById(R.id.btnGift).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = profile.findViewById(R.id.root);
        assertEquals(View.VISIBLE, panel.getVisibility());
        GridView gifts = panel.findViewById(R.id.gridView);
        shadowOf(gifts).performItemClick(0);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imgSelectedGiftIcon).getVisibility());
        profile.findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void aGiftFromTheSliderSpendsTheCreditAndTooLittleCreditGivesTheBackendsMessage() {
        openList("1");
        NProfileActivity profile = openProfile("2");
        pickFirstGiftAndSend(profile);
        TestApp.waitUntil(() -> profile.getString(R.string.gift_sent).equals(ShadowToast.getTextOfLatestToast()));
        TestApp.waitUntil(() -> profile.findViewById(R.id.root).getVisibility() == View.GONE);
        // The first gift costs 10: account 1 drops from 200 to 190 both locally and on the
        // backend, and Emma's gift revenue rises by 10.
        assertEquals("190", NUserData.getInstance().getFinance().getCredit());
        assertEquals(190, BackendServer.user("1").credit);
        assertEquals(10, BackendServer.user("2").revenueGift);

        // Account 4 has too little credit, so the backend's refusal text shows in an alert and
        // Emma's revenue stays at 10.
        openList("4");
        NProfileActivity poor = openProfile("2");
        pickFirstGiftAndSend(poor);
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "You need more coins to send this gift.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(10, BackendServer.user("2").revenueGift);
    }

    @Test
    public void theOwnProfileHidesTheActionsAndWithoutABirthDateItsZodiac() {
        openList("1");
        synchronized (BackendServer.state()) {
            // An empty birth date, set before the profile opens, leaves no zodiac to show.
            BackendServer.user("1").birthdate = "";
        }
        NProfileActivity own = openProfile("1");
        assertEquals(View.GONE, own.findViewById(R.id.layoutAreaOfZodiac).getVisibility());
        assertTrue(((SliderLayout) own.findViewById(R.id.slider)).getCurrentSlider().getUrl().contains("/photos/"));
        // On the own profile the action buttons are hidden, and message and call are disabled
        // instead.
        for (int id : new int[]{R.id.btnBlock, R.id.btnFavorite, R.id.btnGift, R.id.btnLike})
            assertEquals(View.GONE, own.findViewById(id).getVisibility());
        assertFalse(own.findViewById(R.id.btnMessage).isEnabled());
        assertFalse(own.findViewById(R.id.btnCamera).isEnabled());
        assertEquals(View.GONE, own.findViewById(R.id.layoutNotifyMe).getVisibility());
    }
}
