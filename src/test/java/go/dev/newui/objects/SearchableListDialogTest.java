/*
 * Opens SearchableListDialog with four country labels, types a filter and clicks a filtered row.
 * It checks that the listener gets the item together with its position in the unfiltered list, and
 * that the dialog closes.
 */
package go.dev.newui.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import go.dev.matchandtalk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchableListDialogTest {

    @Test
    public void aClickInTheFilteredListGivesTheOriginalItemAndPosition() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> countries = Arrays.asList("Germany (+49)", "Turkey (+90)", "France (+33)", "Tunisia (+216)");
        SearchableListDialog dialog = SearchableListDialog.newInstance(countries);
        dialog.setTitle("Select a country");
        dialog.setPositiveButton("Cancel");
        Object[] clicked = new Object[2];
        dialog.setOnSearchableItemClickListener((item, position) -> {
            clicked[0] = item;
            clicked[1] = position;
        });
        dialog.show(activity.getFragmentManager(), "TAG");
        // Idling lets the dialog fragment's show transaction run, so getDialog returns the shown
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog shown = dialog.getDialog();
        ListView list = shown.findViewById(R.id.searchableListItems);
        assertEquals(4, list.getAdapter().getCount());
        ((EditText) shown.findViewById(R.id.searchableListSearch)).setText("tu");
        // Typing tu leaves Turkey and Tunisia, which matches regardless of case, so two rows
        // remain.
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tunisia (+216)", clicked[0]);
        // Filtered position 1 is Tunisia, which sits at index 3 of the original list, and the
        // listener receives that original index.
        assertEquals(3, clicked[1]);
        assertFalse(shown.isShowing());
    }
}
