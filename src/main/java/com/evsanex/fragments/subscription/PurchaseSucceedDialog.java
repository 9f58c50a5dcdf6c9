/*
 * Shows a blocking message that a subscription was bought and reports the OK press back to the
 * fragment that created it. newInstance stores the caller as the target fragment. The OK handler
 * later reads it back and calls okClicked, so the dialog keeps no listener field of its own.
 */
package com.evsanex.fragments.subscription;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.evsanex.R;

public class PurchaseSucceedDialog extends DialogFragment {

    public interface Listener {
        void okClicked();
    }

    /**
     * The type bound requires the argument to be both a Fragment and a Listener, which is what
     * makes the later cast of the target fragment to Listener hold.
     */
    public static <F extends Fragment & Listener> PurchaseSucceedDialog newInstance(F listener) {
        PurchaseSucceedDialog fragment = new PurchaseSucceedDialog();
        fragment.setTargetFragment(listener, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Consuming Back, together with setCancelable(false) and the outside-touch
                        // setting below, leaves OK as the only way for the user to close the
                        // dialog.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                })
                .setMessage(R.string.subscription_purchased).setPositiveButton(R.string.hl_ok, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        ((Listener) getTargetFragment()).okClicked();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
