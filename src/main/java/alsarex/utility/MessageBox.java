/*
 * Shows non-cancelable alert dialogs over AppControl.ActiveActivity, with either a single OK
 * button or a yes/no pair, each button optionally running a CallBack. The Exception overloads turn
 * the exception into text first. Without an active activity no dialog appears and a log entry is
 * written instead; exceptions raised while showing are logged too. DataClient uses it to report
 * construction failures.
 */
package alsarex.utility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import alsarex.callback.CallBack;

@Deprecated
public class MessageBox {
    public static void Show(String message){
        Show(message,  null);
    }
    /**
     * setCancelable(false) means the dialog closes only through its button, so the callback runs
     * whenever the dialog is closed.
     */
    public static void Show(String message, final CallBack PositivePostEvent){
        try {
            if(AppControl.ActiveActivity != null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppControl.ActiveActivity);
                alertDialogBuilder.setMessage(message).setTitle(NWarningMessages.getMessageTitle()).setCancelable(false)
                        .setPositiveButton(NWarningMessages.getInputOkay(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (PositivePostEvent != null) PositivePostEvent.Invoke();
                            }
                        }).show();
            }
            else Log.i("Hata", "ActiveActivity yok.");
        }
        catch (Exception ex){
            Log.i("Hata", ex.getMessage());
        }
    }
    /**
     * Shows the exception's message, or the application error text when it has none.
     */
    public static void Show(Exception ex){
        Show(text(ex),  null);
    }
    /**
     * Shows the yes/no dialog, not the OK one used by Show(Exception), and runs nothing on No.
     */
    public static void Show(Exception ex, CallBack PositivePostEvent){
        Show(text(ex),  PositivePostEvent, null);
    }
    public static void Show(Exception ex, CallBack PositivePostEvent, CallBack NegativePostEvent){
        Show(text(ex),  PositivePostEvent, NegativePostEvent);
    }
    private static String text(Exception ex){
        return ex.getMessage() != null ? ex.getMessage() : NWarningMessages.getApplicationError();
    }
    /**
     * Yes runs PositivePostEvent; No runs NegativePostEvent and then cancels the dialog, which
     * cannot be dismissed any other way.
     */
    public static void Show(String message, final CallBack PositivePostEvent, final CallBack NegativePostEvent){
        try {
            if(AppControl.ActiveActivity != null) {
                new AlertDialog.Builder(AppControl.ActiveActivity).setMessage(message).setCancelable(false).setTitle(NWarningMessages.getMessageTitle())
                        .setPositiveButton(NWarningMessages.getInputYes(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(PositivePostEvent != null) PositivePostEvent.Invoke();
                            }
                        })
                        .setNegativeButton(NWarningMessages.getInputNo(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(NegativePostEvent != null) NegativePostEvent.Invoke();
                                dialog.cancel();
                            }
                        }).show();
            }
            else Log.i("Hata", "ActiveActivity yok.");
        }
        catch (Exception ex){
            Log.i("Hata", ex.getMessage());
        }
    }
}
