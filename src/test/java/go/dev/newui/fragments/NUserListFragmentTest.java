/*
 * Exercises the member list fragment of the main screen under Robolectric, with backend state
 * reset before each test. openList signs in and polls until the fragment exists and its userList
 * has entries, then idles the main looper so the RecyclerView is bound. ids turns userList into
 * member ids in list order, and row scrolls a given member's row into view. Each test first adds
 * members or changes flags, filters or friends in BackendServer's state while holding its lock. It
 * then checks paging, filters, sorting, row buttons, credit and the live button against that
 * state.
 */
package go.dev.newui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import go.dev.matchandtalk.R;
import go.dev.newui.NLiveActivity;
import go.dev.newui.NMainActivity;
import go.dev.newui.NMessageActivity;
import go.dev.newui.NPurchaseActivity;
import go.dev.newui.NVideoCallActivity;
import go.dev.newui.TestApp;
import go.dev.newui.models.FilterListModel;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.models.NUser;
import go.dev.newui.utility.OpenTokConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NUserListFragmentTest {

    @Before
    public void freshBackend() {
        TestApp.reset();
    }

    private static NUserListFragment openList(String account) {
        NMainActivity main = TestApp.signIn(account);
        // Polls because the first page arrives asynchronously; an empty list counts as not loaded
        // yet, so openList can only be used where the backend returns at least one member.
        TestApp.waitUntil(() -> main.nUserListFragment != null && main.nUserListFragment.userList != null
                && !main.nUserListFragment.userList.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return main.nUserListFragment;
    }

    private static List<String> ids(NUserListFragment list) {
        List<String> ids = new ArrayList<>();
        for (NUser u : list.userList) ids.add(u.id);
        return ids;
    }

    /** The row of that user, scrolled into view. */
    private static View row(NUserListFragment list, String userId) {
        RecyclerView rv = list.getView().findViewById(R.id.recycler_view);
        // Only ids present in userList work here, because indexOf returns -1 for any other id and
        // no view holder exists at that position.
        int position = ids(list).indexOf(userId);
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void addMembers(int count) {
        synchronized (BackendServer.state()) {
            for (int i = 0; i < count; i++) {
                Backend.User u = new Backend.User();
                // Ids start at 100, so addMembers(45) creates ids 100 to 144. All of them are
                // listed, with gender 1 and country 90.
                u.id = 100 + i;
                u.name = "Member" + i;
                u.gender = 1;
                u.birthdate = "1990-01-01";
                u.countryId = 90;
                // is_listed set to 1 puts the member on the list; the paging test later sets it to
                // 0 for member 100 so that a refresh drops that member.
                u.flags.put("is_listed", "1");
                BackendServer.state().users.put(u.id, u);
            }
        }
    }

    @Test
    public void theListLoadsPageAfterPageUntilThePageCountAndAPullStartsAgainFromTheFirst() throws Exception {
        addMembers(45);
        NUserListFragment list = openList("1");
        // With 45 extra members, the first page holds 40 entries.
        assertEquals(40, list.userList.size());
        RecyclerView rv = list.getView().findViewById(R.id.recycler_view);

        rv.scrollBy(0, 1_000_000);
        // The scroll loads the second page. The total of 51 is the 45 added members plus the six
        // seeded members, ids 2 to 7, seen in the other tests.
        TestApp.waitUntil(() -> list.userList.size() == 51);
        shadowOf(Looper.getMainLooper()).idle();
        // A second scroll past the end must not load more. The sleep and the idles give any
        // further request time to finish before the size is checked again.
        rv.scrollBy(0, 1_000_000);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51, list.userList.size());

        synchronized (BackendServer.state()) {
            // Member 100 is unlisted at the backend, so a refresh that restarts from page 1 must
            // drop it, while a kept list would still hold it.
            BackendServer.state().users.get(100L).flags.put("is_listed", "0");
        }
        SwipeRefreshLayout swipe = list.getView().findViewById(R.id.swipeContainer);
        // The refresh listener is read from SwipeRefreshLayout's private field mListener by
        // reflection and called directly in place of a pull gesture, so this depends on that field
        // name in the library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // After the refresh, the list is back to a first page of 40 and no longer holds member
        // 100.
        TestApp.waitUntil(() -> list.userList.size() == 40 && !ids(list).contains("100"));
    }

    @Test
    public void theFilterDialogOffersTheBackendsFiltersAndTheChosenOneStaysAcrossTabs() {
        synchronized (BackendServer.state()) {
            // Makes member 3 a friend of member 1, so the friends filter has exactly one result.
            BackendServer.user("1").friends.add(3L);
        }
        NUserListFragment list = openList("1");
        NMainActivity main = (NMainActivity) list.getActivity();
        list.getView().findViewById(R.id.btnFilter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView filters = dialog.findViewById(R.id.filterListView);
        // The backend offers five filters; the fifth, at index 4, is My friends.
        assertEquals(5, filters.getAdapter().getCount());
        assertEquals("My friends", ((FilterListModel) filters.getAdapter().getItem(4)).getValue());

        shadowOf(filters).performItemClick(4);
        // Picking it reloads the list with member 1's only friend, 3, and closes the dialog.
        TestApp.waitUntil(() -> ids(list).equals(List.of("3")));
        assertFalse(dialog.isShowing());

        synchronized (BackendServer.state()) {
            BackendServer.user("1").friends.clear();
        }
        // Switches to the menu tab and back, and waits until the menu fragment is visible so that
        // the return is a real tab change.
        main.findViewById(R.id.menuItemMenu).performClick();
        TestApp.waitUntil(() -> main.nMenuFragment != null && main.nMenuFragment.isVisible());
        main.findViewById(R.id.menuItemUser).performClick();
        // Friends were cleared at the backend, so the reload on return, still under the friends
        // filter, finds nobody and shows the empty text for that filter.
        TestApp.waitUntil(() -> list.userList.isEmpty());
        TextView empty = list.getView().findViewById(R.id.txtEmptyData);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(list.getString(R.string.userlist_favorite_not_found), empty.getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theListOpensOnTheFilterThatTheBackendMarksAsDefault() throws Exception {
        // Reaches the backend's private seed map by reflection and moves the default flag from the
        // first filter to the second before sign-in, so the first load must use the second filter.
        Field seed = Backend.class.getDeclaredField("seed");
        seed.setAccessible(true);
        List<Map<String, Object>> filters = (List<Map<String, Object>>) ((Map<String, Object>) seed.get(BackendServer.state())).get("filters");
        filters.get(0).put("default", false);
        filters.get(1).put("default", true);
        NUserListFragment list = openList("1");
        // The order 2 to 7 differs from the first filter's order, 2, 7, 3, 6, 4, 5, asserted in
        // the camera-sorter test.
        assertEquals(List.of("2", "3", "4", "5", "6", "7"), ids(list));
    }

    @Test
    public void theCameraSorterPutsMembersReachableByVideoFirst() {
        NUserListFragment list = openList("1");
        assertEquals(List.of("2", "7", "3", "6", "4", "5"), ids(list));
        list.getView().findViewById(R.id.radioBtnCam).performClick();
        // Choosing the camera sorter reorders the same six members, with member 7 moving from
        // second to fifth place.
        TestApp.waitUntil(() -> ids(list).equals(List.of("2", "3", "6", "4", "7", "5")));
    }

    @Test
    public void eachRowLikesBefriendsAsksToBeToldAndOpensTheChatOrACall() {
        NUserListFragment list = openList("1");
        Backend.User me = BackendServer.user("1");

        row(list, "2").findViewById(R.id.btnLike).performClick();
        row(list, "3").findViewById(R.id.btnFavorite).performClick();
        // The favorite toast is checked right after the click and names member 3, Mert.
        assertEquals(String.format(list.getString(R.string.profile_add_favorite_message), "Mert"), ShadowToast.getTextOfLatestToast());
        row(list, "4").findViewById(R.id.checkNotifyMe).performClick();
        // The three actions reach the backend asynchronously, so this polls while reading member
        // 1's sets under the state lock.
        TestApp.waitUntil(() -> {
            synchronized (BackendServer.state()) {
                return me.likes.contains(2L) && me.friends.contains(3L) && me.notifyMe.contains(4L);
            }
        });

        row(list, "2").findViewById(R.id.btnMessage).performClick();
        Intent chat = TestApp.nextStarted();
        assertEquals(NMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", ((NMessageSession) chat.getSerializableExtra("message_session")).userID);

        row(list, "2").findViewById(R.id.btnCamera).performClick();
        Intent call = TestApp.nextStarted();
        assertEquals(NVideoCallActivity.class.getName(), call.getComponent().getClassName());
        // The call target is read from OpenTokConfig's static fields rather than from the intent;
        // member 2 is Emma.
        assertEquals("2", OpenTokConfig.otherUserId);
        assertEquals("Emma", OpenTokConfig.otherUsername);
    }

    @Test
    public void theCreditShowsGetCoinsOpensThePurchaseScreenAndAHostGoesLive() {
        NUserListFragment list = openList("1");
        // Member 1's credit is 200 in the backend data.
        assertEquals("200", ((TextView) list.getView().findViewById(R.id.txtJeton)).getText().toString());

        list.getView().findViewById(R.id.layoutGetCoin).performClick();
        assertEquals(NPurchaseActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());

        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.liveModeLayout).getVisibility());
        list.getView().findViewById(R.id.liveModeLayoutButton).performClick();
        assertEquals(NLiveActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
        // Going live stores a numeric LIVE_ID above zero in OpenTokConfig; parseLong throws if the
        // value is not a number.
        assertTrue(Long.parseLong(OpenTokConfig.LIVE_ID) > 0);
    }

    @Test
    public void aMemberWhoCannotHostSeesNoLiveButton() {
        NUserListFragment list = openList("3");
        // For member 3, the live layout is GONE, so it takes no space at all.
        assertEquals(View.GONE, list.getView().findViewById(R.id.liveModeLayout).getVisibility());
    }
}
