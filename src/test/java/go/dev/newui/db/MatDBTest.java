/*
 * Checks under Robolectric that the local database's user table gives the most recently inserted
 * session back as the user, with its stored columns read into a DBModel.User, and that resetting
 * the table leaves no user.
 */
package go.dev.newui.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MatDBTest {

    private static ContentValues session(String userId, String token) {
        // the columns the sign-in screens store
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("nick_name", "nick" + userId);
        values.put("gender", 2);
        values.put("token", token);
        return values;
    }

    @Test
    public void theNewestStoredSessionIsTheUserAndAResetSignsOut() {
        MatDB db = MatDB.getInstance(RuntimeEnvironment.getApplication());
        // Before any insert getUser returns null, the same empty state the reset at the end is
        // checked against.
        assertNull(db.getUser());

        db.insertTable("user", session("7", "first-token"));
        // Two rows for different users: getUser must pick the second one, user 9 with
        // second-token, and not the first inserted user 7.
        db.insertTable("user", session("9", "second-token"));
        DBModel.User user = db.getUser();
        assertEquals("9", user.id);
        assertEquals("nick9", user.nickName);
        // gender is stored as the integer 2 and read back as a number, while the id comes back as
        // the string "9".
        assertEquals(2, user.gender);
        assertEquals("second-token", user.token);

        db.resetTable("user");
        assertNull(db.getUser());
    }
}
