/*
 * Checks how ServiceOperator.PostAfterInterpreter routes a server reply: a missing or empty
 * errorcode hands the parsed JSON to the success callback, while a set errorcode either shows
 * errormsg in an alert or runs the handler registered for that code in
 * AppControl.CustomizedErrors. Unreadable or "Exception=" replies show a reason instead, and every
 * failing path also calls the error event. The last test checks that ThreadOperator delivers ""
 * when the work returns null and closes its progress dialog. Each test gets a fresh Activity as
 * AppControl.ActiveActivity, and the registered handlers are cleared afterwards.
 */
package alsarex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceOperatorTest {
    /**
     * Replies the success callback received, in arrival order.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    /**
     * A one-element array, so the error lambda can increment a count it captures.
     */
    private final int[] errors = {0};

    @Before
    public void startActivity() {
        AppControl.ActiveActivity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void clearErrors() {
        // CustomizedErrors is static, so a handler left behind would catch its code in every later
        // test and hide the message.
        AppControl.CustomizedErrors.clear();
    }

    private void interpret(String reply) {
        // The assertions right after each call rely on both callbacks having already run by the
        // time PostAfterInterpreter returns.
        ServiceOperator.PostAfterInterpreter(reply, replies::add, () -> errors[0]++);
    }

    @Test
    public void anEmptyErrorcodeHandsTheReplyOn() {
        interpret("{\"errorcode\":\"\",\"result\":true}");
        // A reply with no errorcode key counts the same as an empty one.
        interpret("{\"result\":true}");
        assertEquals(2, replies.size());
        assertEquals(0, errors[0]);
    }

    @Test
    public void aSetErrorcodeShowsItsMessageAndCallsTheErrorEvent() {
        interpret("{\"errorcode\":\"42\",\"errormsg\":\"Wrong password\"}");
        assertTrue(replies.isEmpty());
        assertEquals(1, errors[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong password", Shadows.shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aCustomizedErrorRunsItsHandlerInsteadOfTheMessage() {
        List<JSONObject> handled = new ArrayList<>();
        // The handler is keyed by the errorcode string and receives the whole reply object.
        AppControl.CustomizedErrors.put("6001003", handled::add);
        interpret("{\"errorcode\":\"6001003\",\"errormsg\":\"No right to write\"}");
        assertEquals(1, handled.size());
        // The error event still fires alongside the handler.
        assertEquals(1, errors[0]);
        assertTrue(replies.isEmpty());
        // No alert at all, so the handler replaces the message rather than adding to it.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String shownMessage() {
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void anExceptionOrUnreadableReplyShowsWhyAndCallsTheErrorEvent() {
        // Only the text after the "Exception= " prefix is shown.
        interpret("Exception= No internet connection.");
        assertTrue(replies.isEmpty());
        assertEquals(1, errors[0]);
        assertEquals("No internet connection.", shownMessage());

        // A body that is not JSON gets a fixed message instead of its own text.
        interpret("<html>Bad gateway</html>");
        assertEquals(2, errors[0]);
        assertEquals("The server sent a reply that could not be read.", shownMessage());

        // An exception with no message still shows a generic line.
        MessageBox.Show(new NullPointerException());
        assertEquals("Something went wrong in the app.", shownMessage());
    }

    @Test
    public void workThatReturnsNothingStillEndsWithAnEmptyReply() {
        List<String> results = new ArrayList<>();
        // Run shows a progress dialog with the given title and text while the work runs off the
        // main thread; its null result is expected to arrive as "".
        ThreadOperator.Run(null, () -> null, results::add, "title", "wait");
        // Captured before RunInBackground is called, so this is Run's progress dialog, the one
        // that must end up closed.
        Dialog progress = ShadowDialog.getLatestDialog();
        ThreadOperator.RunInBackground(null, () -> "", results::add);
        // Results come back through the main looper, so it is idled until both arrive or 5 seconds
        // pass; on a timeout results stays short and the assertion below fails.
        for (long end = System.currentTimeMillis() + 5000; results.size() < 2 && System.currentTimeMillis() < end; )
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("", ""), results);
        assertFalse(progress.isShowing());
    }
}
