/*
 * An eagerly created singleton giving typed reads and writes to the private "MyPrefs" preference
 * file, along with the key names stored there. Every call opens the file through the Context it is
 * given, so any Context of the app reaches the same values.
 */
package go.dev.newui.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {
    public static final String IS_APP_TRACKING_FIRST_OPEN = "is_app_tracking_first_open";
    public static final String LAST_APP_VERSION = "last_app_version";
    public static final String LAST_DB_VERSION = "last_db_version";
    public static final String LAST_SERVICE_VERSION = "last_app_version";
    public static final String IS_APP_RATE_COMPLETED = "is_app_rate_completed";
    public static final String KEEP_USER_LOCATION = "keep_user_location";
    public static final String KEEP_USER_LOCATION_LATITUDE = "keep_user_location_latitude";
    public static final String KEEP_USER_LOCATION_LONGITUDE = "keep_user_location_longitude";
    public static final String COUNT_SHORTCUT_BADGER = "count_shortcut_badger";


    public static final String CURRENT_LANG = "current_lang";
    public static final String CURRENT_FILTER_SORTER = "filter_sorter";
    public static final String CURRENT_FILTER_KEY = "filter_key";
    public static final String USER_PROFILE_IMAGE_URL = "user_profile_image_url";

    public static final String FCM_TOKEN = "fcm_token";
    public static final String CURRENT_FILTER_SUB = "filter_sub";

    public static final String KEY_GUEST_ID = "key_guest_id";

    private static final String PREFERENCES_NAME = "MyPrefs";

    private static MyPreference ourInstance = new MyPreference();

    public static MyPreference getInstance() {
        return ourInstance;
    }

    private MyPreference() {
    }

    /**
     * commit() writes to disk synchronously before returning, so the call blocks the current
     * thread. Its success result is ignored.
     */
    public void setString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A missing key reads as the empty string; the three-argument form lets the caller choose the
     * default.
     */
    public String getString(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
    public String getString(Context context, String key, String def) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, def);
    }

    /**
     * Uses the same synchronous commit() as setString.
     */
    public void setInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * A missing key reads as 0, which cannot be told apart from a stored 0.
     */
    public int getInt(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

}
