/*
 * Builds the dialog through a Builder whose constructor takes the activity and the message. The
 * setters only fill optional fields, and build copies them into an immutable AppSettingsDialog.
 * show makes a new AlertDialog each time it is called. Unset button labels fall back to the
 * platform's OK and Cancel strings, and an unset title leaves the dialog without one.
 */
package go.dev.newui.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Explains that a permission was turned down for good and offers to open this app's page in the
 * system settings, where it can still be granted. The settings page is started for a result with
 * the given request code.
 */
public class AppSettingsDialog {
    private final Activity activity;
    private final String rationale;
    private final String title;
    private final String positiveButton;
    private final String negativeButton;
    private final DialogInterface.OnClickListener negativeListener;
    /**
     * Passed to startActivityForResult; a value below zero, such as the default, means Android
     * delivers no result for the settings page.
     */
    private final int requestCode;

    private AppSettingsDialog(Builder builder) {
        activity = builder.activity;
        rationale = builder.rationale;
        title = builder.title;
        positiveButton = builder.positiveButton;
        negativeButton = builder.negativeButton;
        negativeListener = builder.negativeListener;
        requestCode = builder.requestCode;
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setMessage(rationale)
                .setPositiveButton(positiveButton != null ? positiveButton : activity.getString(android.R.string.ok), (d, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(intent, requestCode);
                })
                .setNegativeButton(negativeButton != null ? negativeButton : activity.getString(android.R.string.cancel), negativeListener);
        if (title != null) dialog.setTitle(title);
        dialog.show();
    }

    public static class Builder {
        private final Activity activity;
        private final String rationale;
        private String title;
        private String positiveButton;
        private String negativeButton;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Without setRequestCode the settings page gives no result. After setRequestCode(7), the
         * activity's onActivityResult receives 7 when the user comes back.
         */
        private int requestCode = -1;

        public Builder(Activity activity, String rationale) {
            this.activity = activity;
            this.rationale = rationale;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String positiveButton) {
            this.positiveButton = positiveButton;
            return this;
        }

        public Builder setNegativeButton(String negativeButton, DialogInterface.OnClickListener negativeListener) {
            this.negativeButton = negativeButton;
            this.negativeListener = negativeListener;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
