/*
 * Asks the user to confirm deleting a book and hands the deletion to DeleteProgressDialog. The
 * book travels as a Parcelable argument, so it is restored when the dialog is recreated. Yes
 * dismisses this dialog and shows the progress dialog; No only dismisses it.
 */
package com.evsanex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.evsanex.R;
import com.evsanex.api.model.FullBookInfo;

public class DeleteConfirmDialog extends DialogFragment {

    public static final String BOOK = "book";
    private FullBookInfo bookInfo;

    public static DeleteConfirmDialog newInstance(FullBookInfo book) {
        DeleteConfirmDialog dialog = new DeleteConfirmDialog();
        Bundle args = new Bundle();
        args.putParcelable(BOOK, book);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookInfo = getArguments().getParcelable(BOOK);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches are both disabled, so only the two buttons close the
        // dialog.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.delete_book_title)
                .setMessage(R.string.delete_book_message)
                .setPositiveButton(R.string.hl_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        deleteBook();
                    }
                })
                .setNegativeButton(R.string.hl_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void deleteBook() {
        // The deletion itself happens in the progress dialog, which receives the same book.
        DeleteProgressDialog.newInstance(bookInfo).show(getFragmentManager(), "deleteProgressDialog");
    }
}
