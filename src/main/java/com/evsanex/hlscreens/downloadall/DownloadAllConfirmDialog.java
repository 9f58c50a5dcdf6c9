/*
 * Confirmation dialog shown before downloading a whole category of a section in one language. The
 * category, section and language travel in the fragment arguments and are read back in onCreate,
 * so they survive recreation. Confirming starts the download through DownloadAllHelper and opens a
 * DownloadAllDialog to show its progress. Either button reports onDialogHide to the parent
 * fragment.
 */
package com.evsanex.hlscreens.downloadall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.Section;

public class DownloadAllConfirmDialog extends DialogFragment {
    public static final String CATEGORY = "category";
    public static final String SECTION = "section";
    public static final String LANG = "lang";

    public interface DownloadDialogListener{
        void onDialogHide();
    }

    private DownloadDialogListener listener;

    private Category category;
    private Section section;
    private String lang;


    public static DownloadAllConfirmDialog newInstance(Category category, Section section, String lang) {
        DownloadAllConfirmDialog dialog = new DownloadAllConfirmDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable(CATEGORY,category);
        arguments.putParcelable(SECTION, section);
        arguments.putString(LANG,lang);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The dialog must be shown as a child of a fragment that implements
        // DownloadDialogListener, because both button handlers call this listener.
        this.listener = (DownloadDialogListener) getParentFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        category = getArguments().getParcelable(CATEGORY);
        section = getArguments().getParcelable(SECTION);
        lang = getArguments().getString(LANG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is not cancelable and ignores outside touches, so the two buttons are the
        // only ways to leave it, and each one notifies the listener.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setCancelable(false)
                .setMessage(R.string.hl_download_all_dialog_message)
                .setPositiveButton(R.string.book_dialog_ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        downloadAll();
                        listener.onDialogHide();
                    }
                })
                .setNegativeButton(R.string.book_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogHide();
                        dismiss();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;

    }

    private void downloadAll(){
        // The returned wrapper identifies this download. The progress dialog receives it as its
        // argument and uses it to query and cancel the download.
        DownloadAllHelper.CategoryWrapper wrapper = DownloadAllHelper.get().download(getActivity(),category.getId(),section.getId(),lang,false);
        DownloadAllDialog progressDialog = DownloadAllDialog.newInstance(wrapper);
        // For a child fragment, getFragmentManager is the parent's child manager. The progress
        // dialog therefore has the same parent fragment, and its own listener cast resolves to the
        // same object.
        progressDialog.show(getFragmentManager(), "downloadAllProgress");
    }

}
