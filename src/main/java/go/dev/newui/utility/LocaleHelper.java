/*
 * Keeps the chosen language and country in the app's default SharedPreferences and builds a
 * Context configured with that locale. onAttach reads the stored pair, falling back to the device
 * defaults, and passes it to setLocale. setLocale stores the pair again and then builds the new
 * Context. These keys live in the default preferences, not in the MyPrefs file that MyPreference
 * uses.
 */
package go.dev.newui.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {

    private static final String TAG = "DAFT_PUNK_LH : ";
    private static final String SELECTED_LANGUAGE = "selected_language";
    private static final String SELECTED_LANGUAGE_COUNTRY = "selected_language_country";


    /**
     * Returns a new Context. The one passed in keeps its old configuration, so callers must use
     * the return value.
     */
    public static Context onAttach(Context context) {
        String lang = getPersistedData(context, Locale.getDefault().getLanguage());
        String country = getPersistedCountryData(context, Locale.getDefault().getCountry());
        return setLocale(context, lang, country);
    }

    public static String getLanguage(Context context) {
        return getPersistedData(context, Locale.getDefault().getLanguage());
    }
    public static String getLanguageCountry(Context context) {
        return getPersistedCountryData(context, Locale.getDefault().getCountry());
    }

    /**
     * The pair is stored before it is applied, so later getLanguage, getLanguageCountry and
     * onAttach calls return it.
     */
    public static Context setLocale(Context context, String language, String country) {
        persist(context, language, country);
        return updateResources(context, language, country);
    }

    private static String getPersistedData(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
    }
    private static String getPersistedCountryData(Context context, String defaultCountry) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_LANGUAGE_COUNTRY, defaultCountry);
    }

    private static void persist(Context context, String language, String country) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(SELECTED_LANGUAGE, language);
        editor.putString(SELECTED_LANGUAGE_COUNTRY, country);

        editor.apply();
    }

    private static Context updateResources(Context context, String language, String country) {
        Locale locale = new Locale(language, country);
        // This also changes the JVM-wide default locale. After this call, Locale.getDefault()
        // returns the chosen locale, so the fallbacks above no longer reflect the device setting.
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());

        configuration.setLocale(locale);
        // Sets right-to-left or left-to-right layout to match the locale; for example, an Arabic
        // locale gives right-to-left.
        configuration.setLayoutDirection(locale);

        return context.createConfigurationContext(configuration);
    }
}
