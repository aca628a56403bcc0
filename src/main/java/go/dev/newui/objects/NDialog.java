package go.dev.newui.objects;

import android.app.AlertDialog;
import android.util.Log;

import alsarex.callback.CallBack;
import alsarex.utility.AppControl;
import alsarex.utility.MessageBox;
import alsarex.utility.NWarningMessages;

/**
 * Message dialog on AppControl.ActiveActivity with the buttons its type names. onPositive, which
 * may be null, runs on OK, Yes or Confirm; Cancel only closes the dialog. Like MessageBox, the
 * dialog closes only through its buttons and only logs when there is no activity.
 */
public class NDialog {

    public enum DialogTypeMultiOptions {
        OK, YesCancel, OkeyCancel, ConfirmCancel
    }

    public static void show(String message, DialogTypeMultiOptions type, final CallBack onPositive) {
        if (type == DialogTypeMultiOptions.OK) {
            MessageBox.Show(message, onPositive);
            return;
        }
        if (AppControl.ActiveActivity == null) {
            Log.i("Hata", "ActiveActivity yok.");
            return;
        }
        // No "confirm" text exists among the resources, so Confirm shows the OK text.
        String positive = type == DialogTypeMultiOptions.YesCancel ? NWarningMessages.getInputYes() : NWarningMessages.getInputOkay();
        new AlertDialog.Builder(AppControl.ActiveActivity).setMessage(message).setTitle(NWarningMessages.getMessageTitle()).setCancelable(false)
                .setPositiveButton(positive, (dialog, which) -> {
                    if (onPositive != null) onPositive.Invoke();
                })
                .setNegativeButton(NWarningMessages.getInputCancel(), (dialog, which) -> dialog.cancel())
                .show();
    }
}
