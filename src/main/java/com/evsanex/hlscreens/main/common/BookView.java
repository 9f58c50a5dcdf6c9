/*
 * Row view for one book that shows its title, an optional author name and a progress image chosen
 * from the book's download state. A holder calls update to look up the book's download module and
 * set the image, then updateBookItem to set the title style and row colour. While attached to a
 * window, the view listens to the shared download service helper and reacts only to events whose
 * id matches its current module, refreshing progress and marking the row as open. The child views
 * are looked up once in onFinishInflate, so the view must be inflated from a layout before the
 * update methods are called.
 */
package com.evsanex.hlscreens.main.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.download.ModulesProvider;

public class BookView extends LinearLayout {

    public static final String LOG_TAG = "BookView";
    private TextView title;
    /**
     * bookItem and authorName stay null when the inflated layout lacks those ids, and the update
     * methods check for that.
     */
    private TextView authorName;
    private RelativeLayout bookItem;
    private ImageView progressImage;

    /**
     * Book and module from the last update call; the download listener uses them to filter events
     * and to re-render.
     */
    private Book book;
    private DownloadModule downloadModule;

    public BookView(Context context) {
        super(context);
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        title = findViewById(R.id.bookTitle);
        bookItem = findViewById(R.id.bookItem);
        progressImage = findViewById(R.id.progressImage);
        authorName = findViewById(R.id.authorName);
    }

    public DownloadModule getDownloadModule() {
        return downloadModule;
    }

    /**
     * With openBook true the title is bold on the secondary colour; with false it is normal on the
     * primary colour. The book argument is used only for its name.
     */
    public void updateBookItem(Book book, boolean openBook) {
        title.setText(book.getName());
        title.setTypeface(null, openBook ? Typeface.BOLD : Typeface.NORMAL);
        if (bookItem != null) {
            int colorId = openBook ? R.color.secondary : R.color.primary;
            bookItem.setBackgroundColor(HLApplication.get().getResources().getColor(colorId));
        }
    }

    public void update(Book book) {
        this.book = book;

        // The module is rebuilt from the book on every call, so a recycled view follows its new
        // book.
        downloadModule = ModulesProvider.get().forEvsaNexBook(book);
        boolean isDownloading = HLApplication.get().getDownloadServiceHelper().isDownloading(downloadModule);
        long totalSize = downloadModule.getTotalSize();

        // Baseline progress is 0/1 or 1/1, depending on whether the module is already downloaded.
        // It is replaced by real byte counts below only while downloading with a known size,
        // because -1 or 0 means the size is unknown and setProgress would divide by it.
        long downloaded = 0L;
        long total = 1L;
        if (downloadModule.isDownloaded()) {
            downloaded = 1L;
        }
        setProgress(downloaded, total);

        if (isDownloading && totalSize != -1L && totalSize != 0L) {
            downloaded = downloadModule.getDownloadedSize();
            total = downloadModule.getTotalSize();
            setProgress(downloaded, total);
        }

        if (authorName != null) {
            if (book.getAuthor() != null) {
                authorName.setText(book.getAuthor().getName());
            } else {
                authorName.setText("");
            }
        }
    }

    private DownloadServiceHelper.Listener downloadListener = new DownloadServiceHelper.Listener() {

        @Override
        public void onProgress(String id, long downloadedSize, long totalSize) {
            // Events for other books are ignored, and ids compare case-insensitively.
            if (downloadModule == null || !downloadModule.getId().equalsIgnoreCase(id)) {
                return;
            }
            // Any progress for this book marks the row as open.
            updateBookItem(book, true);
            Log.d(LOG_TAG, "onProgress " + id + " " + downloadedSize);
            if (totalSize == -1L || totalSize == 0L) {
                return;
            }
            setProgress(downloadModule.getDownloadedSize(), downloadModule.getTotalSize());
        }

        @Override
        public void onDownloadFinishedUI(String id) {
            if (downloadModule == null || !downloadModule.getId().equalsIgnoreCase(id)) {
                return;
            }
            // Finish and failure both re-read the download state through update, then restore the
            // open styling.
            update(book);
            updateBookItem(book, true);
        }

        @Override
        public void onDownloadFinished(String id) {
        }

        @Override
        public void onDownloadFailed(String id) {
            if (downloadModule == null || !downloadModule.getId().equalsIgnoreCase(id)) {
                return;
            }
            update(book);
            updateBookItem(book, true);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isInEditMode skips the application singleton in the layout preview. Registering only
        // while attached keeps detached rows from receiving events.
        if (!isInEditMode()) {
            HLApplication.get().getDownloadServiceHelper().addListener(downloadListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            HLApplication.get().getDownloadServiceHelper().removeListener(downloadListener);
        }
    }

    /**
     * Picks one of five images by downloaded/total: below 0.5 gives books1, below 0.75 gives
     * books2, below 1.0 gives books3 and exactly 1.0 gives books4; books0 stays only for ratios
     * above 1 or not a number. Example: 300 of 400 bytes gives 0.75, so books3; 0 of 1 gives
     * books1.
     */
    private void setProgress(long downloaded, long total) {
        int resource = R.drawable.btel_books0;
        float percentage = (float)downloaded/(float)total;
        if (percentage < 0.5) {
            resource = R.drawable.btel_books1;
        } else if (percentage < 0.75) {
            resource = R.drawable.btel_books2;
        } else if (percentage < 1.0) {
            resource = R.drawable.btel_books3;
        } else if (percentage == 1.0) {
            resource = R.drawable.btel_books4;
        }
        progressImage.setImageResource(resource);
    }
}
