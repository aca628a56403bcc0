package go.dev.newui.utility;

import android.content.Context;

/**
 * Switches the app's language through LocaleHelper, and keeps small per-install values.
 */
public class LocaleManager {

    /**
     * Stores and applies the language; the restart that shows it is AppUtil.onChangeLang.
     */
    public static void setNewLocale(Context context, String language) {
        LocaleHelper.setLocale(context, language, "");
    }

    /**
     * "" when nothing is stored under the key.
     */
    public static String getValue(Context context, String key) {
        return MyPreference.getInstance().getString(context, key);
    }

    public static void setValue(Context context, String key, String value) {
        MyPreference.getInstance().setString(context, key, value);
    }
}
