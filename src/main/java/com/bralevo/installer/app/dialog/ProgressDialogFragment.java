/*
 * Shows a blocking, indeterminate spinner titled "Please wait", with its message taken from the
 * "message" argument. Touching outside or pressing back cannot dismiss it; releasing back finishes
 * the host activity instead. The static hide method dismisses whatever fragment is registered
 * under DIALOG_TAG.
 */
package com.bralevo.installer.app.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

public class ProgressDialogFragment extends DialogFragment {

    private static String DIALOG_TAG = "DIALOG_TAGProgressDialogFragment";
    ProgressDialog dialog;
    private String message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops back and outside touches from dismissing the dialog, which leaves the key listener
        // below as the only back-key handler.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setTitle("Please wait");
        // getArguments must be set before the dialog is built, or this call has no bundle to read
        // from.
        dialog.setMessage(getArguments().getString("message"));
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP finishes the activity once per press instead of on both
                // key-down and key-up; returning true consumes the event.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    getActivity().finish();
                    return true;
                } else {
                    return false;
                }
            }
        });
        return dialog;
    }

    public static void hide(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(DIALOG_TAG) != null) {
            ((DialogFragment) fragmentManager.findFragmentByTag(DIALOG_TAG)).dismissAllowingStateLoss();
        }
    }

    /**
     * Works only after onCreateDialog has created the dialog.
     */
    public void setMessage(String message) {
        dialog.setMessage(message);
    }
}
