package go.dev.newui.db;

import android.content.Context;

import go.dev.newui.utility.MyPreference;

/**
 * Small flags kept across runs.
 */
public class CacheUtil {

    private static final String DIALOG_OPEN = "dialog_open";

    /**
     * Records that the dark-info screen has been shown.
     */
    public static void setDialogOpen(Context context) {
        MyPreference.getInstance().setString(context, DIALOG_OPEN, "1");
    }
}
