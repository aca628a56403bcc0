/*
 * Robolectric test of the notification settings screen: it flips switches as a user would, waits
 * for the backend to hold each new flag and for the local NUserData copy to follow, then opens the
 * screen again to check it is built from the stored settings.
 */
package go.dev.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Switch;

import go.dev.matchandtalk.R;
import go.dev.newui.objects.NUserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NNotificationSettingsTest {

    @Before
    public void freshBackend() {
        TestApp.reset();
    }

    /**
     * A cancelled touch reaches the switch before the click, so the switch has received a touch as
     * it does when changed by hand, while the cancel itself leaves the checked state alone.
     */
    private static void toggleByHand(Switch s) {
        long now = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        s.performClick();
    }

    /**
     * Polls account 1's flag on the backend under the state lock, since the backend writes it from
     * another thread.
     */
    private static void waitForFlag(String key, String value) {
        TestApp.waitUntil(() -> {
            synchronized (BackendServer.state()) {
                return BackendServer.user("1").flag(key).equals(value);
            }
        });
    }

    @Test
    public void switchesAreSentAndTheScreenOpensAgainWithTheReply() {
        TestApp.signIn("1");
        NNotificationSettings screen = Robolectric.buildActivity(NNotificationSettings.class).setup().get();
        Switch message = screen.findViewById(R.id.swNotifyMessage);
        // Message notifications start on, so one toggle turns them off, and the missed-call
        // setting must stay on.
        assertTrue(message.isChecked());
        toggleByHand(message);
        waitForFlag("notification_message", "0");
        TestApp.waitUntil(() -> !NUserData.getInstance().getNotify().isMessage());
        assertTrue(NUserData.getInstance().getNotify().isMissedCall());

        // Turning "all" off greys out the per-kind switches, such as likes.
        Switch all = screen.findViewById(R.id.swNotifyAll);
        toggleByHand(all);
        waitForFlag("notification_all", "0");
        assertFalse(screen.findViewById(R.id.swNotifyLike).isEnabled());
        TestApp.waitUntil(() -> !NUserData.getInstance().getNotify().isAll());

        NNotificationSettings again = Robolectric.buildActivity(NNotificationSettings.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.swNotifyAll)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.swNotifyMessage)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.swNotifyMissedCall)).isChecked());
        assertFalse(again.findViewById(R.id.swNotifyGift).isEnabled());
        // The gift flag on the backend stays "1": turning "all" off disables the gift switch but
        // doesn't rewrite that setting.
        assertEquals("1", BackendServer.user("1").flag("notification_gift"));
    }
}
