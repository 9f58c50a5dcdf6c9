/*
 * Non-dismissable progress dialog for a running download-all job, which it tracks through the
 * DownloadAllHelper.CategoryWrapper passed in its arguments. The job reports three stages: author
 * pre-caching, book pre-caching and the download itself. A listener stores each stage's counters
 * and refreshes the message with one overall percentage. The listener is registered only between
 * onResume and onPause, and the counters and stage survive recreation through onSaveInstanceState
 * and onCreate. When the helper reports the job as no longer running, the same dialog switches to
 * a completion message whose button closes it.
 */
package com.evsanex.hlscreens.downloadall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;

import com.evsanex.HLApplication;
import com.evsanex.R;

public class DownloadAllDialog extends DialogFragment {
    public static final String CATEGORY = "category";
    public static final String TOTAL = "total";
    public static final String DOWNLOADED = "downloaded";
    public static final String AUTHORS_CACHED = "authorsCached";
    public static final String AUTHORS_TOTAL = "authorsTotal";
    public static final String BOOKS_CACHED = "booksCached";
    public static final String BOOKS_TOTAL = "booksTotal";
    public static final String STATE = "state";


    private final DownloadAllHelper downloadAllHelper = DownloadAllHelper.get();
    private DownloadAllHelper.CategoryWrapper categoryWrapper;
    private int downloaded;
    private int total = 1;
    // share of the overall progress taken by each stage
    private static int AUTHORS_PERCENT = 1;
    private static int BOOKS_PERCENT = 49;
    /**
     * The three shares add up to 100, so a finished download stage reads 100%.
     */
    private static int DOWNLOAD_PERCENT = 50;
    private int authorsCached;
    private int authorsTotal = 1;
    private int booksTotal;
    private int booksCached;
    private State state = State.Authors;
    private DownloadAllConfirmDialog.DownloadDialogListener callback;
    private AlertDialog alertDialog;

    /**
     * Each progress callback records its stage and counters before refreshing, so formatMessage
     * computes from the most recently reported stage.
     */
    private DownloadAllHelper.DownloadAllListener listener = new DownloadAllHelper.DownloadAllListener() {
        @Override
        public void onAuthorsPreCacheProgress(DownloadAllHelper.CategoryWrapper wrapper,int authorsCached, int totalAuthors) {
            state = State.Authors;
            DownloadAllDialog.this.authorsCached = authorsCached;
            authorsTotal = totalAuthors;
            updateUi();
        }

        @Override
        public void onBooksPreCacheProgress(DownloadAllHelper.CategoryWrapper wrapper,int booksCached, int totalBooks) {
            state = State.Books;
            DownloadAllDialog.this.booksCached = booksCached;
            booksTotal = totalBooks;
            updateUi();
        }

        @Override
        public void onDownloadProgress(DownloadAllHelper.CategoryWrapper wrapper,int downloaded, int total) {
            state = State.Download;
            DownloadAllDialog.this.downloaded = downloaded;
            DownloadAllDialog.this.total = total;
            updateUi();
        }

        @Override
        public void onFinished(DownloadAllHelper.CategoryWrapper wrapper) {
            // The switch to the completion message goes through postOnUi, like updateUi, instead
            // of touching the dialog on the calling thread.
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
                    alertDialog.setMessage(formatMessage());
                }
            });
        }
    };

    public static DownloadAllDialog newInstance(DownloadAllHelper.CategoryWrapper wrapper) {
        DownloadAllDialog dialog = new DownloadAllDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable(CATEGORY,wrapper);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = (DownloadAllConfirmDialog.DownloadDialogListener) getParentFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The wrapper supplies the category, section and language for the helper's isDownloading
        // check and for the cancel call.
        categoryWrapper = getArguments().getParcelable(CATEGORY);
        if(savedInstanceState != null){
            downloaded = savedInstanceState.getInt(DOWNLOADED);
            total = savedInstanceState.getInt(TOTAL);
            authorsCached = savedInstanceState.getInt(AUTHORS_CACHED);
            authorsTotal = savedInstanceState.getInt(AUTHORS_TOTAL);
            booksCached = savedInstanceState.getInt(BOOKS_CACHED);
            booksTotal = savedInstanceState.getInt(BOOKS_TOTAL);
            // The stage is saved by name and restored with valueOf, so the saved string must match
            // one of the enum constant names.
            state = State.valueOf(savedInstanceState.getString(STATE));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering while paused stops callbacks from updating a dialog that is not in the
        // foreground. Progress missed in the meantime is picked up by the next callback after
        // resume.
        downloadAllHelper.removeListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A download that finished while the dialog was paused has no callback left to deliver, so
        // its completion is detected here instead.
        if(!downloadAllHelper.isDownloading(categoryWrapper.category,categoryWrapper.section,categoryWrapper.lang)){
            showSuccessDialog();
        } else {
            downloadAllHelper.addListener(listener);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DOWNLOADED,downloaded);
        outState.putInt(TOTAL,total);
        outState.putInt(AUTHORS_CACHED,authorsCached);
        outState.putInt(AUTHORS_TOTAL,authorsTotal);
        outState.putInt(BOOKS_CACHED,booksCached);
        outState.putInt(BOOKS_TOTAL,booksTotal);
        outState.putString(STATE,state.name());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built in one of two forms, depending on whether the job is still running
        // when the dialog is created, for example after recreation once the download has ended.
        boolean isDownloading = downloadAllHelper.isDownloading(categoryWrapper.category,categoryWrapper.section,categoryWrapper.lang);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Consuming the back key, together with setCancelable(false), keeps the
                        // dialog open until a button is used.
                        return (keyCode == KeyEvent.KEYCODE_BACK);
                    }
                });
        if(isDownloading) {
            builder
                .setMessage(formatMessage())
                .setPositiveButton(R.string.book_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // While the job is running, the positive button cancels it, and
                        // AlertDialog closes the dialog after this handler returns.
                        downloadAllHelper.cancelDownload(categoryWrapper);
                        callback.onDialogHide();
                    }
                });
        } else {
            builder.setMessage(getString(R.string.hl_download_all_download_complete))
                    .setPositiveButton(getString(R.string.book_dialog_ok),null);
        }

        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    private void showSuccessDialog(){
        alertDialog.setMessage(getString(R.string.hl_download_all_download_complete));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(R.string.book_dialog_ok));
        // A View listener set directly on the button replaces AlertDialog's own click handling.
        // The earlier cancel action therefore no longer runs, and dismiss has to be called
        // explicitly.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onDialogHide();
            }
        });
    }

    private String formatMessage(){
        // Each stage's percentage includes the full shares of the stages before it. Example in the
        // Download stage with 30 of 60 files: 30/60*50 = 25, plus 49 and 1, gives 75%. In the
        // Authors stage the share is 1, so the result stays 0 until every author is cached.
        int percentage = 0;
        if(state == State.Authors){
            percentage = calculateProgress(authorsCached, authorsTotal, AUTHORS_PERCENT);
        }else if(state == State.Books){
            percentage = calculateProgress(booksCached,booksTotal,BOOKS_PERCENT,AUTHORS_PERCENT);
        }else if(state == State.Download){
            percentage = calculateProgress(downloaded,total,DOWNLOAD_PERCENT, BOOKS_PERCENT,AUTHORS_PERCENT);
        }
        return getString(R.string.hl_download_all_dialog_progress_message).replace("{0}",String.valueOf(percentage));
    }
    /**
     * A zero total gives 0 for its stage. Example in the
     * Books stage with 10 of 40 cached: 10/40*49 = 12.25, truncated to 12, plus 1 for authors
     * gives 13%.
     */
    private static int calculateProgress(int itemsCached, int itemsTotal, int percent, int... extra){
        // The float cast avoids integer division, which would give 0 for any partly finished
        // stage.
        int progress = itemsTotal == 0 ? 0 : (int) (((float)itemsCached/itemsTotal)*percent);
        if(extra != null){
            for(int item:extra){
                progress+=item;
            }
        }
        return progress;
    }

    enum State{
        Authors,
        Books,
        Download
    }


}
