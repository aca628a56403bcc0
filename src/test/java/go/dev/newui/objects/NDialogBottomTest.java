/*
 * Shows NDialogBottom on a bare Activity after two addList calls and checks four things: only the
 * latest list is displayed, a click passes its position as the id, isShowReady is false while the
 * sheet is shown, and isShowReady is true again once the click closes it.
 */
package go.dev.newui.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NDialogBottomTest {

    @Test
    public void aClickClosesTheSheetAndReportsThePositionOfTheLatestListAsId() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        NDialogBottom sheet = NDialogBottom.getInstance();
        sheet.addList(new String[]{"old one", "old two", "old three", "old four"});
        sheet.addList(new String[]{"camera", "gallery", "cancel"});
        long[] clickedId = {-1};
        // A one-element array lets the lambda store the reported id.
        sheet.addOnClickItemListener((parent, view, position, id) -> clickedId[0] = id);

        assertTrue(sheet.isShowReady());
        sheet.show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The list is taken as the first child of the dialog's content view.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(sheet.isShowReady());

        shadowOf(list).performItemClick(1);
        assertEquals(1, clickedId[0]);
        assertEquals("gallery", list.getAdapter().getItem(1));
        assertFalse(dialog.isShowing());
        assertTrue(sheet.isShowReady());
    }
}
