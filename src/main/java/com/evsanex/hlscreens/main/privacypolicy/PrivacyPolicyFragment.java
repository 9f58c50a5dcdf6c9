/*
 * Builds an alert with a title, a message and accept and decline buttons that the user cannot
 * dismiss any other way. On attach the host context is cast to the listener, and each button
 * passes this fragment to that listener.
 */
package com.evsanex.hlscreens.main.privacypolicy;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evsanex.R;

/**
 * Privacy policy to accept or decline. The hosting activity implements NoticeDialogListener and
 * decides what each answer does; the dialog itself stores nothing.
 */
public class PrivacyPolicyFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private NoticeDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement
        // NoticeDialogListener, so the dialog can only be shown from such an activity.
        listener = (NoticeDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Neither Back nor an outside touch closes it, so only an answer does.
        setCancelable(false);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.privacy_policy_title)
                .setMessage(R.string.privacy_policy_message)
                .setPositiveButton(R.string.privacy_policy_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment is passed rather than the AlertDialog, so the host gets the
                        // DialogFragment that it showed.
                        listener.onDialogPositiveClick(PrivacyPolicyFragment.this);
                    }
                })
                .setNegativeButton(R.string.privacy_policy_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogNegativeClick(PrivacyPolicyFragment.this);
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
