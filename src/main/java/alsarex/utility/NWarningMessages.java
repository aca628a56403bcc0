/*
 * Provides the localized texts used by the dialogs, toasts and error messages, each read from a
 * string resource through AppControl.ActiveActivity. Nothing is cached, so each call resolves
 * against the current activity's resources and configuration, such as its language. Every getter
 * needs ActiveActivity to be set; when it is null they throw NullPointerException.
 */
package alsarex.utility;

import alsarex.framework.R;

public class NWarningMessages {

    public static String getServerError() {
        return AppControl.ActiveActivity.getString(R.string.NotifyServerError);
    }

    /**
     * MessageBox falls back to this text when an exception carries no message.
     */
    public static String getApplicationError() {
        return AppControl.ActiveActivity.getString(R.string.NotifyApplicationError);
    }

    public static String getServerResultError() {
        return AppControl.ActiveActivity.getString(R.string.NotifyServerResultError);
    }

    public static String getMessageTitle() {
        return AppControl.ActiveActivity.getString(R.string.NotifyMessageTitle);
    }

    /**
     * ApplicationStatuListener shows this in a toast once the connection is back.
     */
    public static String getInternetConnectionAvaible() {
        return AppControl.ActiveActivity.getString(R.string.NotifyInternetConnectionAvaible);
    }

    public static String getInternetConnectionError() {
        return AppControl.ActiveActivity.getString(R.string.NotifyInternetConnectionError);
    }

    public static String getWaitMessage() {
        return AppControl.ActiveActivity.getString(R.string.NotifyWaitMessage);
    }

    /**
     * ApplicationStatuListener uses this as the waiting message while it waits for a connection.
     */
    public static String getInternetConnectionWait() {
        return AppControl.ActiveActivity.getString(R.string.NotifyInternetConnectionWait);
    }

    public static String getInputOkay() {
        return AppControl.ActiveActivity.getString(R.string.input_okey);
    }

    public static String getInputCancel() {
        return AppControl.ActiveActivity.getString(R.string.input_cancel);
    }

    public static String getInputYes() {
        return AppControl.ActiveActivity.getString(R.string.input_yes);
    }

    public static String getInputNo() {
        return AppControl.ActiveActivity.getString(R.string.input_no);
    }

    public static String getNotFoundData() {
        return AppControl.ActiveActivity.getString(R.string.NotifyNotFoundData);
    }
}
