/*
 * Tests the password change screen against backend user 1, whose seeded password is "seed1".
 * change fills both fields and presses save. A wrong old password brings up an alert and leaves
 * both the screen and the password as they were. The right one finishes the screen with OK and
 * stores the new password exactly, including characters that are special in form-encoded bodies.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import go.dev.matchandtalk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NUpdatePasswordActivityTest {

    @Before
    public void freshBackend() {
        TestApp.reset();
    }

    private static void change(NUpdatePasswordActivity screen, String old, String changed) {
        ((EditText) screen.findViewById(R.id.editOldPassword)).setText(old);
        ((EditText) screen.findViewById(R.id.editNewPassword)).setText(changed);
        screen.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void aWrongOldPasswordIsRefusedAndTheRightOneChangesIt() {
        TestApp.signIn("1");
        NUpdatePasswordActivity screen = Robolectric.buildActivity(NUpdatePasswordActivity.class).setup().get();

        change(screen, "wrong", "brand-new");
        // The alert appears only after the backend replies, so the test waits for it.
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your current password is not correct.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(screen.isFinishing());
        // The refused attempt leaves the stored password unchanged.
        assertEquals("seed1", BackendServer.user("1").password);

        change(screen, "seed1", "brand-new");
        TestApp.waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("brand-new", BackendServer.user("1").password);
    }

    @Test
    public void aPasswordWithFormCharactersArrivesWhole() {
        TestApp.signIn("1");
        NUpdatePasswordActivity screen = Robolectric.buildActivity(NUpdatePasswordActivity.class).setup().get();
        // +, &, = and % each have a meaning in a URL-encoded form. The password stored whole shows
        // each one arrived as a plain character.
        change(screen, "seed1", "a+b&c=d%");
        TestApp.waitUntil(screen::isFinishing);
        assertEquals("a+b&c=d%", BackendServer.user("1").password);
    }
}
