package go.dev.newui.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import go.dev.matchandtalk.R;
import go.dev.newui.CustomRequest;
import go.dev.newui.RequestHandler;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;
import go.dev.newui.objects.NTextView;
import go.dev.newui.services.NewServiceList;

import alsarex.utility.AppControl;
import alsarex.utility.MessageBox;

import java.util.Currency;

/**
 * Helpers shared by the screens.
 */
public class AppUtil {

    private static final String TAG = "AppUtil";

    public static void printError(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void printError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * The app's version code as text, e.g. "12".
     */
    public static String getVersionCode() {
        return String.valueOf(AppControl.getVersionCode());
    }

    public static String getVersionName() {
        try {
            return AppControl.ActiveActivity.getPackageManager()
                    .getPackageInfo(AppControl.ActiveActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            printError(e);
            return "";
        }
    }

    /**
     * True when any value is null or empty.
     */
    public static boolean isEmptyAnyone(String... values) {
        for (String value : values) {
            if (value == null || value.isEmpty())
                return true;
        }
        return false;
    }

    /**
     * True, after telling the user to fill the form, when there is no type, no login id, or a
     * phone login without a country.
     */
    public static boolean isEmptyAnyoneWithWarning(NAppParameters.RegisterType registerType, DBModel.Country country, String loginId) {
        boolean empty = registerType == null || isEmptyAnyone(loginId)
                || (registerType == NAppParameters.RegisterType.phone && country == null);
        if (empty)
            MessageBox.Show(AppControl.ActiveActivity.getString(R.string.register_empty_field));
        return empty;
    }

    /**
     * Removes the leading characters c, e.g. the trunk 0 of "0532…". The text is set only when it
     * changes, so a TextWatcher that calls this is not run again without end.
     */
    public static void removeStartAt(EditText editText, char c) {
        String text = editText.getText().toString();
        int start = 0;
        while (start < text.length() && text.charAt(start) == c)
            start++;
        if (start == 0)
            return;
        editText.setText(text.substring(start));
        editText.setSelection(editText.getText().length());
    }

    public static void drawUnderLineToTextView(NTextView textView) {
        textView.addUnderLine();
    }

    /**
     * Underlines the text and sets it bold and/or italic.
     */
    public static void drawUnderLineToTextView(NTextView textView, boolean bold, boolean italic) {
        textView.addUnderLine();
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        textView.setTypeface(textView.getTypeface(), style);
    }

    public static int dpToPx(int dp) {
        return dp2px(dp);
    }

    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The id of the drawable with that name, e.g. "gift_3"; 0 when there is none.
     */
    public static int getDrawableByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The symbol of an ISO 4217 code, e.g. "USD" gives "$"; an unknown code is returned as it is.
     */
    public static String getCurrencySymbol(String currencyCode) {
        try {
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (Exception e) {
            return currencyCode;
        }
    }

    public static void collapseKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Ends the session: tells the server, forgets the stored sign-in and the token, and starts the
     * app again from its launcher screen.
     */
    public static void logOut(Activity activity) {
        // RequestHandler reads the token now, before it is cleared below.
        new RequestHandler(activity).request(new CustomRequest().url(NewServiceList.logout));
        MatDB.getInstance(activity).resetTable(MatDBTables.TAG_TABLE_USER);
        MyPreference.getInstance().setString(activity, "user_token", "");
        AppControl.Token = "";
        restart(activity);
    }

    /**
     * Starts the app again so every screen shows the newly chosen language.
     */
    public static void onChangeLang(Activity activity) {
        restart(activity);
    }

    private static void restart(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when the app is missing.
     */
    public static void openMarket(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openUrl(activity, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /**
     * The app's own page there is not known to this code, so the site's start page opens.
     */
    public static void openFacebook(Activity activity) {
        openUrl(activity, "https://www.facebook.com/");
    }

    /**
     * The app's own page there is not known to this code, so the site's start page opens.
     */
    public static void openInstagram(Activity activity) {
        openUrl(activity, "https://www.instagram.com/");
    }

    private static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            printError(e);
        }
    }
}
