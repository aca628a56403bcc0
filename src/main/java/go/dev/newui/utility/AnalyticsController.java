package go.dev.newui.utility;

import android.util.Log;

import alsarex.utility.AppControl;

/**
 * Stand-in for the app's outside analytics service (Firebase Analytics), which is not in this
 * build: each event is written to the device log only, and nothing is recorded remotely.
 */
public class AnalyticsController {

    private static final String TAG = "Analytics";
    private static final String FIRST_PREFIX = "analytics_first_";

    private static final AnalyticsController instance = new AnalyticsController();

    public static AnalyticsController getInstance() {
        return instance;
    }

    private AnalyticsController() {
    }

    public void sendActionToFirebase(String event) {
        Log.i(TAG, event);
    }

    public void sendActionToFirebase(String event, String key, String value) {
        Log.i(TAG, event + " " + key + "=" + value);
    }

    /**
     * Sends the event only the first time it happens on this install.
     */
    public void sendActionToFirebaseWithFirst(String event) {
        if (isFirst(event))
            sendActionToFirebase(event);
    }

    public void sendActionToFirebaseWithFirst(String event, String key, String value) {
        if (isFirst(event))
            sendActionToFirebase(event, key, value);
    }

    public void sendLoginType(String loginType) {
        sendActionToFirebase("login", "method", loginType);
    }

    private boolean isFirst(String event) {
        if (AppControl.ActiveActivity == null)
            return true;
        MyPreference preference = MyPreference.getInstance();
        if (!preference.getString(AppControl.ActiveActivity, FIRST_PREFIX + event).isEmpty())
            return false;
        preference.setString(AppControl.ActiveActivity, FIRST_PREFIX + event, "1");
        return true;
    }
}
