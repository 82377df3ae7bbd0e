package com.bralevo.installer.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * One message dialog at a time: showing a new one dismisses the last, and its only button runs
 * the listener.
 */
public class MessageDialog {

    private static AlertDialog dialog;

    public static void showDialog(Activity activity, String title, String message, String buttonText,
                                  int buttonColor, DialogInterface.OnClickListener listener) {
        // The previous dialog is dismissed first, so at most one is open and the static field
        // holds only the newest.
        hide();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonText, listener)
                .show();
        // The button exists only once show() has run, so its colour can only be set afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);
    }

    public static void hide() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
