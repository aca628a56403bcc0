/*
 * Tests the search screen, which the main screen starts for a result from the menu or from the
 * user list's filter dialog. Before each test, the backend is reset, account 1 is signed in, and
 * the user list's first load is awaited. openSearch builds the search activity from the intent
 * main started. Once the search finishes, returnResult passes its result code and intent back to
 * main, as Android would, so main can show the found users. listedIds reads the ids the list
 * fragment now holds.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import go.dev.matchandtalk.R;
import go.dev.newui.fragments.NUserListFragment;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.RangeSeekBar;
import go.dev.newui.objects.SearchableListDialog;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NSearchActivityTest {
    private NMainActivity main;

    @Before
    public void signIn() {
        TestApp.reset();
        main = TestApp.signIn("1");
        // Waiting for a non-empty first load means any later change to the list comes from a
        // search result.
        TestApp.waitUntil(() -> main.nUserListFragment != null && main.nUserListFragment.userList != null
                && !main.nUserListFragment.userList.isEmpty());
    }

    private List<String> listedIds() {
        List<String> ids = new ArrayList<>();
        for (NUser u : main.nUserListFragment.userList) ids.add(u.id);
        return ids;
    }

    /** Opens the search screen the app started for result, and hands its result back as Android does. */
    private NSearchActivity openSearch() {
        // The next intent the app started must target NSearchActivity, or the test fails here.
        Intent intent = TestApp.nextStarted();
        assertEquals(NSearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NSearchActivity.class, intent).setup().get();
    }

    private void returnResult(NSearchActivity search) {
        // The search screen must already be finishing, so that its result code and intent are set.
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, NSearchActivity.class), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // Main handles the result through its looper, so the looper is idled before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the layout's first (by name) or second (by criteria) search button. */
    private static void clickSearch(NSearchActivity search, int which) {
        List<View> buttons = new ArrayList<>();
        // Buttons are collected by their "Search" text in touchable order, so index 0 is the first
        // button in the layout and 1 the second. An index past the found buttons throws.
        for (View v : search.findViewById(android.R.id.content).getTouchables())
            if (v instanceof Button && ((Button) v).getText().toString().equals("Search")) buttons.add(v);
        buttons.get(which).performClick();
    }

    @Test
    public void aNameSearchFromTheMenuShowsWhomTheBackendFinds() {
        main.findViewById(R.id.menuItemMenu).performClick();
        TestApp.waitUntil(() -> main.nMenuFragment != null && main.nMenuFragment.getView() != null);
        main.nMenuFragment.getView().findViewById(R.id.layoutSearch).performClick();
        NSearchActivity search = openSearch();

        ((EditText) search.findViewById(R.id.editText)).setText("Em");
        // A two-letter query is refused with a toast, and the screen stays open.
        clickSearch(search, 0);
        assertEquals(search.getString(R.string.search_alert_less_than_3_character), ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());

        ((EditText) search.findViewById(R.id.editText)).setText("emm");
        clickSearch(search, 0);
        returnResult(search);
        // In the seeded backend, "emm" matches only member 2.
        TestApp.waitUntil(() -> main.nUserListFragment.isVisible() && listedIds().equals(List.of("2")));
    }

    @Test
    public void aSearchByCriteriaFromTheFilterDialogShowsWhomTheBackendFinds() {
        main.nUserListFragment.getView().findViewById(R.id.btnFilter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 of the filter dialog's list opens the search screen for a result.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.filterListView)).performItemClick(0);
        NSearchActivity search = openSearch();

        search.findViewById(R.id.btnOpenCountry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The country picker is shown as a fragment tagged "TAG" in the platform fragment manager.
        Dialog countries = ((SearchableListDialog) search.getFragmentManager().findFragmentByTag("TAG")).getDialog();
        ((EditText) countries.findViewById(R.id.searchableListSearch)).setText("Turkey");
        shadowOf((ListView) countries.findViewById(R.id.searchableListItems)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Turkey", ((TextView) search.findViewById(R.id.btnOpenCountry)).getText().toString());
        // One year more than the age counted from the parsed birthdate. For example, if the period
        // gives 30 years, the minimum age becomes 31.
        int olderThanCan = Period.between(LocalDate.parse("1994-09-09"), LocalDate.now()).getYears() + 1;
        @SuppressWarnings("unchecked")
        RangeSeekBar<Integer> ages = search.findViewById(R.id.seekBar);
        ages.setSelectedMinValue(olderThanCan);
        clickSearch(search, 1);
        returnResult(search);
        // With the country and minimum age set, only member 3 matches.
        TestApp.waitUntil(() -> listedIds().equals(List.of("3")));

        main.nUserListFragment.getView().findViewById(R.id.btnFilter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.filterListView)).performItemClick(0);
        search = openSearch();
        ((EditText) search.findViewById(R.id.editText)).setText("nobody");
        // A name search for "nobody" matches no user.
        clickSearch(search, 0);
        returnResult(search);
        NUserListFragment list = main.nUserListFragment;
        TestApp.waitUntil(() -> list.userList.isEmpty());
        TextView empty = list.getView().findViewById(R.id.txtEmptyData);
        // An empty result shows the not-found text in a visible empty-data view.
        assertEquals(list.getString(R.string.result_not_found), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
