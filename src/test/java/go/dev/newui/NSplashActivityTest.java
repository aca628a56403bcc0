/*
 * Tests the splash screen's two paths. Without a stored session, it fills the local lookup tables
 * and opens the login screen. After account 1 signs in, the main screen opens and stays open.
 */
package go.dev.newui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import go.dev.newui.db.MatDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NSplashActivityTest {

    @Before
    public void freshBackend() {
        TestApp.reset();
    }

    @Test
    public void withoutASessionTheLookupTablesAreLoadedAndTheLoginScreenOpens() {
        NSplashActivity splash = Robolectric.buildActivity(NSplashActivity.class).setup().get();
        NLoginActivity login = TestApp.next(NLoginActivity.class);
        assertTrue(splash.isFinishing());
        // Non-empty country and gift tables in MatDB show that the splash screen loaded the lookup
        // data before handing over to login.
        assertFalse(MatDB.getInstance(login).getCountries(false).isEmpty());
        assertFalse(MatDB.getInstance(login).getGifts().isEmpty());
    }

    @Test
    public void aStoredSessionWithACompleteProfileOpensTheMainScreen() {
        NMainActivity main = TestApp.signIn("1");
        // The main screen that signIn reached is not finishing.
        assertFalse(main.isFinishing());
    }
}
