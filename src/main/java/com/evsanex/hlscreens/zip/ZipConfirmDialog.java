/*
 * Asks the user whether to pack the files, in a dialog that neither the back key nor a tap outside
 * can close. Yes starts the shared ZipHelper job and opens ZipProgressDialog to follow it; No only
 * closes this dialog.
 */
package com.evsanex.hlscreens.zip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.evsanex.R;

public class ZipConfirmDialog extends DialogFragment {
    public static ZipConfirmDialog newInstance() {
        ZipConfirmDialog dialog = new ZipConfirmDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(R.string.hl_zip_message)
                .setPositiveButton(R.string.hl_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The confirm dialog is closed first, so the progress dialog opened next
                        // is the only one left on screen.
                        dismiss();
                        zipFiles();
                    }
                })
                .setNegativeButton(R.string.hl_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                    }
                })
                .create();
        // setCancelable(false) on the builder only covers the back key; this line also blocks
        // closing by a tap outside the window.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    private void zipFiles() {
        // The job starts before the progress dialog exists, so that dialog sees isZipping() true
        // and attaches its listener. If the job has already ended by then, it opens straight into
        // its completion state.
        ZipHelper.get().zipFiles();
        ZipProgressDialog.newInstance().show(getFragmentManager(), "zipProgressDialog");
    }
}
