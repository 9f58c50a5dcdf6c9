/*
 * Shows packing progress as a percent, then becomes a completion message with an OK button when
 * the shared ZipHelper job ends. Its listener is registered only while the fragment is resumed and
 * removed on pause, so the worker calls into it only while it is in the foreground. If the job has
 * already ended by resume time, it switches to the completion state at once. The progress counts
 * are saved in instance state, so a recreated dialog shows the last known percent. Listener
 * callbacks arrive on the worker thread and reach the UI through HLApplication.postOnUi.
 */
package com.evsanex.hlscreens.zip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;

import com.evsanex.HLApplication;
import com.evsanex.R;

public class ZipProgressDialog extends DialogFragment {

    public static final String ZIPPED = "zipped";
    public static final String TOTAL = "total";
    private final ZipHelper zipHelper = ZipHelper.get();

    private AlertDialog alertDialog;
    private int zipped;
    /**
     * Starts at 1 so formatMessage can divide before any progress arrives: 0 * 100 / 1 gives 0%.
     */
    private int total = 1;

    public static ZipProgressDialog newInstance() {
        return new ZipProgressDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the counts written by onSaveInstanceState after the dialog is recreated, for
        // example on rotation.
        if(savedInstanceState != null) {
            zipped = savedInstanceState.getInt(ZIPPED);
            total = savedInstanceState.getInt(TOTAL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        zipHelper.removeListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the job ended while the dialog was paused, its onFinish was missed, so the completion
        // state is applied here. alertDialog already exists because onCreateDialog runs before
        // onResume.
        if(!zipHelper.isZipping()) {
            showSuccessDialog();
        } else {
            zipHelper.addListener(listener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ZIPPED, zipped);
        outState.putInt(TOTAL, total);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The job state at creation time picks the first look; a job that has already ended gets
        // the completion text directly.
        boolean zipping = zipHelper.isZipping();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning true for every back-key event consumes both press and release,
                        // so the back key never closes the dialog.
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                });

        if (zipping) {
            alertDialogBuilder
                    .setMessage(formatMessage())
                    .setPositiveButton(R.string.book_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only raises the cancel flag. The worker stops after its current
                            // file, and its onFinish then switches this dialog to the completion
                            // state.
                            zipHelper.cancel();
                        }
                    });
        } else {
            alertDialogBuilder
                    .setMessage(getString(R.string.hl_zip_complete))
                    .setPositiveButton(getString(R.string.book_dialog_ok), null);
        }

        alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    /**
     * onProgress stores the counts on the worker thread, and the posted Runnable reads them later
     * on the UI thread.
     */
    private ZipHelper.ZipListener listener = new ZipHelper.ZipListener() {
        @Override
        public void onProgress(int zipped, int total) {
            ZipProgressDialog.this.zipped = zipped;
            ZipProgressDialog.this.total = total;
            updateUi();
        }

        @Override
        public void onFinish() {
            HLApplication.get().postOnUi(new Runnable() {
                @Override
                public void run() {
                    showSuccessDialog();
                }
            });
        }

        protected void updateUi() {
            HLApplication.get().postOnUi(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread and formats whichever counts were last stored.
                    alertDialog.setMessage(formatMessage());
                }
            });
        }
    };

    /**
     * Changes the dialog already on screen instead of building a new one. The View listener
     * replaces the button's usual handling, so the button no longer cancels and only calls
     * dismiss().
     */
    private void showSuccessDialog() {
        alertDialog.setMessage(getString(R.string.hl_zip_complete));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.book_dialog_ok));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private String formatMessage() {
        // Integer percent, truncated: 3 of 8 gives 300 / 8 = 37.
        int progress = zipped * 100 / total;
        String message = getString(R.string.hl_zipping_dialog_progress_message);
        // A plain text replace of the "{0}" placeholder rather than a format call, so other
        // placeholders in the string stay as they are.
        return message.replace("{0}", String.valueOf(progress));
    }
}
