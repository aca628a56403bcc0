/*
 * Shows a text input dialog and hands the entered text to a callback. Every Show overload fills in
 * defaults, namely input type 0, empty starting text and no cancel callback, and funnels into one
 * of two full forms. The form without an activity uses AppControl.ActiveActivity, or only logs
 * when none is set. The form with an activity builds the EditText and the AlertDialog, taking its
 * title and button labels from NWarningMessages, which also reads ActiveActivity.
 */
package alsarex.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;

public class InputBox {
    public static void Show(String message, String currentData, CallBackWithArgument<String> positivePostEvent){
        // Passes input type 0, which the final overload turns into plain text.
        Show(message,0, currentData, positivePostEvent, null);
    }
    public static void Show(String message, String currentData, CallBackWithArgument<String> positivePostEvent, CallBack negativePostEvent){
        Show(message,0, currentData, positivePostEvent, negativePostEvent);
    }
    public static void Show(String message, int inputType, String currentData, CallBackWithArgument<String> positivePostEvent){
        Show(message, inputType, currentData, positivePostEvent, null);
    }
    /**
     * Resolves to the (String, int, callback, CallBack) overload, which adds empty starting text.
     */
    public static void Show(String message, CallBackWithArgument<String> positivePostEvent){
        Show(message, 0, positivePostEvent, null);
    }
    public static void Show(String message, CallBackWithArgument<String> positivePostEvent, CallBack negativePostEvent){
        Show(message, 0, positivePostEvent, negativePostEvent);
    }
    public static void Show(String message, int inputType, CallBackWithArgument<String> positivePostEvent){
        Show(message, inputType, positivePostEvent, null);
    }
    /**
     * Uses the given activity for the dialog, with empty starting text; the labels still come from
     * ActiveActivity.
     */
    public static void Show(Activity activity, String message, CallBackWithArgument<String> positivePostEvent){
        Show(activity, message, 0, "", positivePostEvent, null);
    }
    public static void Show(Activity activity, String message, CallBackWithArgument<String> positivePostEvent, CallBack negativePostEvent){
        Show(activity, message, 0, "" , positivePostEvent, negativePostEvent);
    }
    public static void Show(Activity activity, String message, int inputType, CallBackWithArgument<String> positivePostEvent){
        Show(activity, message, inputType, "", positivePostEvent, null);
    }
    public static void Show(String message, int inputType, CallBackWithArgument<String> positivePostEvent, CallBack negativePostEvent){
        Show(message, inputType, "", positivePostEvent, negativePostEvent);
    }
    /**
     * Without ActiveActivity, no dialog is shown and no callback ever runs.
     */
    public static void Show(String message, int inputType, String currentData, CallBackWithArgument<String> positivePostEvent, CallBack negativePostEvent){
        if(AppControl.ActiveActivity != null) Show(AppControl.ActiveActivity,message,inputType, currentData, positivePostEvent,negativePostEvent);
        else Log.i("Hata", "ActiveActivity yok.");
    }
    /**
     * Any exception while building or showing the dialog is logged, and no callback runs.
     */
    public static void Show(final Activity activity, String message, int inputType, String currentData, final CallBackWithArgument<String> PositivePostEvent, final CallBack NegativePostEvent){
        try {
            final EditText txtInput = new EditText(activity);
            // Zero or a negative value means plain text; a positive value is applied as an
            // InputType flag set, such as TYPE_CLASS_NUMBER.
            if(inputType > 0){
                txtInput.setInputType(inputType);
            }
            else {
                txtInput.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            txtInput.setText(currentData);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message)
                    .setTitle(NWarningMessages.getMessageTitle())
                    .setView(txtInput)
                    .setPositiveButton(NWarningMessages.getInputOkay(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Reads the text at click time, so the callback receives whatever was
                            // typed in the dialog.
                            if(PositivePostEvent != null) PositivePostEvent.Invoke(txtInput.getText().toString());
                        }
                    })
                    .setNegativeButton(NWarningMessages.getInputCancel(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Runs the cancel callback before closing; dismissing with back or an
                            // outside touch runs neither callback.
                            if(NegativePostEvent != null) NegativePostEvent.Invoke();
                            dialog.cancel();
                        }
                    }).show();
        }
        catch (Exception ex){
            Log.i("Hata", ex.getMessage());
        }
    }
}
