/*
 * Signs in as account "1", opens the album from the profile editor and waits for its two photos to
 * show. choose taps a photo's image, picks an entry of the action sheet by position and confirms
 * the alert that follows. The test sets the second photo as the profile photo, then removes photos
 * until the album is empty and the gallery closes, checking the backend user under the server
 * state's lock after each step.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import go.dev.matchandtalk.R;
import go.dev.newui.objects.NUserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NGalleryActivityTest {
    private NGalleryActivity gallery;
    private RecyclerView grid;

    @Before
    public void openTheAlbumFromTheProfileEditor() {
        TestApp.reset();
        TestApp.signIn("1");
        NUpdateProfileActivity edit = org.robolectric.Robolectric.buildActivity(NUpdateProfileActivity.class).setup().get();
        edit.findViewById(R.id.btnGallery).performClick();
        gallery = TestApp.next(NGalleryActivity.class);
        grid = gallery.findViewById(R.id.recyclePhotoList);
        // The album starts with two photos; the steps below depend on that count.
        TestApp.waitUntil(() -> grid.getChildCount() == 2);
    }

    private void choose(int photo, int action) {
        // Works only for rows the grid has laid out.
        grid.findViewHolderForAdapterPosition(photo).itemView.findViewById(R.id.imgProfile).performClick();
        // The sheet's list is the first child of the dialog's content view; entry 0 sets the
        // profile photo and entry 1 removes the photo.
        ListView sheet = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        sheet.performItemClick(null, action, action);
        // Each action needs the positive button of its confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPhotoIsMadeTheProfilePhotoThenPhotosAreRemoved() {
        Backend.User me = BackendServer.user("1");
        String second;
        synchronized (BackendServer.state()) {
            // Album entries are arrays whose element 1 is compared with the profile photo.
            second = me.album.get(1)[1];
        }
        choose(1, 0);
        TestApp.waitUntil(() -> ShadowToast.showedToast(gallery.getString(R.string.gallery_set_as_profile_profile)));
        synchronized (BackendServer.state()) {
            assertEquals(second, me.photo);
        }
        // The app's cached profile photo path ends with that same value.
        assertTrue(NUserData.getInstance().getInfo().getPhoto().endsWith(second));

        choose(0, 1);
        // Removing position 0 leaves only the photo that was made the profile photo.
        TestApp.waitUntil(() -> grid.getAdapter().getItemCount() == 1);
        synchronized (BackendServer.state()) {
            assertEquals(1, me.album.size());
            assertEquals(second, me.album.get(0)[1]);
        }

        // The last photo removed: nothing is left to show.
        choose(0, 1);
        // The gallery closes itself once its last photo is gone.
        TestApp.waitUntil(gallery::isFinishing);
        synchronized (BackendServer.state()) {
            assertEquals(0, me.album.size());
        }
    }
}
