/*
 * Asks whether to delete downloaded files and offers three choices: remove them, keep them or
 * renew the subscription. The file count travels in the arguments bundle. It is read only when
 * Remove is chosen, to size the progress dialog that does the deletion.
 */
package com.evsanex.fragments.subscription;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evsanex.R;
import com.evsanex.fragments.BookFragment;

public class RemoveConfirmDialog extends DialogFragment {

    public static final String TOTAL_FILES_COUNT = "totalFilesCount";

    /**
     * Storing the count in arguments rather than in a field lets it survive the framework
     * recreating the fragment.
     */
    public static RemoveConfirmDialog newInstance(int totalFilesCount) {
        RemoveConfirmDialog dialog = new RemoveConfirmDialog();
        Bundle args = new Bundle();
        args.putInt(TOTAL_FILES_COUNT, totalFilesCount);
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(R.string.hl_remove_downloaded_files_message)
                .setPositiveButton(R.string.hl_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        removeFiles();
                    }
                })
                .setNeutralButton(R.string.hl_leave_books, new DialogInterface.OnClickListener() {
                    // Leave books only closes the dialog, so the files stay on disk and nothing is
                    // cleared.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.hl_renew_subscription, new DialogInterface.OnClickListener() {
                    // The host activity must implement BookFragment.BookFragmentCallback, or this
                    // cast throws ClassCastException. The subscriptions screen is opened before
                    // the dialog dismisses itself.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((BookFragment.BookFragmentCallback) getActivity()).openSubscriptionsScreen();
                        dismiss();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void removeFiles() {
        // Example: a list of 5 files gives a total of 5, so the progress dialog advances 20
        // percent per file.
        int total = getArguments().getInt(TOTAL_FILES_COUNT);
        RemoveProgressDialog.newInstance(total).show(getFragmentManager(), "removeProgress");
    }
}
