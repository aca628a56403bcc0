/*
 * Tests profile editing for account 1. The first test checks the seeded name, about text and
 * gender. It then edits the name, about text and birthday, saves, and checks both the backend user
 * and the cached NUserData. The second test stores the path of a pending photo file in preferences
 * before signing in. It then waits for the main screen to upload the photo and clear that
 * preference.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import go.dev.matchandtalk.R;
import go.dev.newui.objects.NUserData;
import go.dev.newui.utility.MyPreference;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Backend;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NUpdateProfileActivityTest {

    @Before
    public void freshBackend() {
        TestApp.reset();
    }

    @Test
    public void theEditedProfileIsSavedAndLoaded() {
        TestApp.signIn("1");
        NUpdateProfileActivity edit = Robolectric.buildActivity(NUpdateProfileActivity.class).setup().get();
        EditText name = edit.findViewById(R.id.editUsername);
        EditText about = edit.findViewById(R.id.editAboutMe);
        assertEquals("Deniz", name.getText().toString());
        assertEquals("Coffee first.", about.getText().toString());
        assertTrue(((RadioButton) edit.findViewById(R.id.checkFemale)).isChecked());

        name.setText("Deniz K");
        about.setText("Tea now.");
        edit.findViewById(R.id.btnSelectDay).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 4, 4);
        edit.findViewById(R.id.btnSave).performClick();
        TestApp.waitUntil(edit::isFinishing);

        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(edit).getResultCode());
        Backend.User me = BackendServer.user("1");
        synchronized (BackendServer.state()) {
            assertEquals("Deniz K", me.name);
            assertEquals("Tea now.", me.content);
            assertEquals("1996-04-05", me.birthdate);
            // Gender 2 goes with the female button checked when the screen opened.
            assertEquals(2, me.gender);
        }
        // Saving also updates the locally cached user data, not only the backend.
        assertEquals("Deniz K", NUserData.getInstance().getInfo().getUserName());
    }

    @Test
    public void aPendingPhotoIsUploadedToTheAlbumWhenTheMainScreenResumes() throws Exception {
        File photo = File.createTempFile("profile", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        // The pending photo is named by its file path under this preference key.
        MyPreference.getInstance().setString(RuntimeEnvironment.getApplication(), "user_profile_image_url", photo.getPath());
        TestApp.signIn("1");
        // The preference is emptied once the upload is done, so the test waits for that.
        TestApp.waitUntil(() -> MyPreference.getInstance().getString(RuntimeEnvironment.getApplication(), "user_profile_image_url").isEmpty());
        synchronized (BackendServer.state()) {
            // After the upload, the album holds 3 photos.
            assertEquals(3, BackendServer.user("1").album.size());
        }
    }
}
