/*
 * Renders plain text as pre-drawn page bitmaps for a BookView. After setCurrentPageLocation sets
 * where the page starts, setupViews runs a background RenderTask. The task asks PageDrawer for the
 * current page, for the following page from its end and, when the page does not begin at 0, for
 * the preceding page laid out backward from its begin. Each bitmap is handed to its PageView on
 * the UI thread through publishProgress. The page infos and currentPageEnd are written under the
 * delegate's lock, shared by the synchronized accessors and dispose. The first render emits once
 * on initSubject.
 */
package com.evsanex.bookview.txt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;

import com.evsanex.bookview.BookView;
import com.evsanex.bookview.BookViewDelegate;
import com.evsanex.bookview.DisposableView;
import com.evsanex.settings.SettingsManager;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class TxtBookViewDelegate extends BookViewDelegate<TxtBookViewDelegate.PageView> {
    private final String text;

    private PageDrawer pageDrawer;
    /**
     * Layout of the page shown now; it stays null until the first render, and initialized() reads
     * exactly that.
     */
    private PageDrawer.PageInfo currentInfo;
    private PageDrawer.PageInfo nextInfo;
    private PageDrawer.PageInfo prevInfo;
    private RenderTask renderTask;
    /**
     * Text offset the current page starts at; hasPrev and getCurrentLocation read it.
     */
    private int currentPageBegin;

    private int textLength;
    /**
     * Copied from currentInfo.pageEnd during rendering; hasNext compares it with the text length.
     */
    private int currentPageEnd;

    /**
     * A BehaviorSubject, so a subscriber that arrives after the first render still receives that
     * emission.
     */
    private BehaviorSubject<Void> initSubject = BehaviorSubject.create();

    private boolean inited;

    public TxtBookViewDelegate(BookView bookView, String text, SettingsManager settingsManager) {
        super(bookView);
        this.text = text;
        textLength = text.length();
        pageDrawer = new PageDrawer(settingsManager);
    }

    @Override
    public void onSettingsChanged(SettingsManager settings) {
        pageDrawer.onSettingsChanged(settings);
        notifyDataSetChanged();
    }

    @Override
    protected void setCurrentPageLocation(int textLocation) {
        currentPageBegin = textLocation;
    }

    @Override
    protected int getNormalizedDataLocation(int dataLocation) {
        // An offset equal to the length steps back to the last character so charAt stays in range.
        if (dataLocation >= textLength)
            dataLocation--;
        // A location inside a word moves back to the preceding space so the page starts on a word
        // boundary; with no space before it, it falls back to 0. A word's first letter is a
        // boundary already.
        if (text.charAt(dataLocation) != ' ' && dataLocation > 0 && !Character.isWhitespace(text.charAt(dataLocation - 1))) {
            // For "hello world" at offset 8 ('r'), the previous char 'o' is not whitespace, so the
            // page moves back to the space at 5.
            dataLocation = text.lastIndexOf(' ', dataLocation);
            if (dataLocation == -1) dataLocation = 0;
        }
        return dataLocation;
    }

    @Override
    public int getCurrentLocation() {
        return currentPageBegin;
    }

    @Override
    public synchronized boolean hasNext() {
        return currentPageEnd < textLength;
    }

    @Override
    public boolean hasCurrent() {
        return textLength > 0;
    }

    @Override
    public boolean hasPrev() {
        return currentPageBegin > 0;
    }

    @Override
    protected PageView createPageView(Context context) {
        return new PageView(context);
    }

    @Override
    public synchronized int getNextPageLocation() {
        // The next page begins where the current one ends; this needs currentInfo from a finished
        // render.
        return currentInfo.pageEnd;
    }

    @Override
    public synchronized int getPrevPageLocation() {
        // prevInfo is set only by a render whose page begins after 0.
        return prevInfo.pageBegin;
    }

    public synchronized int getPageEndTextLocation() {
        return currentPageEnd;
    }

    @Override
    public int getDataLength() {
        return textLength;
    }

    @Override
    public synchronized void dispose() {
        // A task not yet running never starts, and the pages of the one that ran are released below.
        if (renderTask != null) {
            renderTask.cancel(true);
        }
        super.dispose();
        if (prevInfo != null) {
            prevInfo.dispose();
        }
        if (currentInfo != null) {
            currentInfo.dispose();
        }
        if (nextInfo != null) {
            nextInfo.dispose();
        }
    }

    @Override
    protected void setupViews(PageView prevPage, PageView currentPage, PageView nextPage) {
        if (renderTask != null) {
            // A new render replaces one in flight; once cancelled, its publishProgress calls no
            // longer reach the views.
            renderTask.cancel(true);
        }
        renderTask = new RenderTask();
        renderTask.execute(prevPage, currentPage, nextPage);
    }

    private void setBitmapToView(PageView view, Bitmap bitmap) {
        view.setBitmap(bitmap);
        // invalidate schedules onDraw so the new bitmap appears.
        view.invalidate();
    }

    @Override
    public boolean initialized() {
        return currentInfo != null;
    }

    @Override
    public Observable<Void> initListener() {
        return initSubject;
    }

    static private class ViewHolder {
        PageView view;
        Bitmap bitmap;

        private ViewHolder(PageView view, Bitmap bitmap) {
            this.view = view;
            this.bitmap = bitmap;
        }
    }

    private class RenderTask extends AsyncTask<PageView, ViewHolder, Void> {
        @Override
        protected Void doInBackground(PageView... params) {
            // Holding the delegate's lock keeps the synchronized accessors and dispose from seeing
            // the infos half updated.
            synchronized (TxtBookViewDelegate.this) {
                PageView prevPage = params[0];
                PageView currentPage = params[1];
                PageView nextPage = params[2];

                int width = getContainerWidth();
                int height = getContainerHeight();

                currentInfo = pageDrawer.createPageFromTopLeft(text, currentPageBegin, width, height);

                if (!inited) {
                    inited = true;
                    initSubject.onNext(null);
                }

                // The current page is published before its neighbours are drawn, so it shows
                // first.
                publishProgress(new ViewHolder(currentPage, currentInfo.pageBitmap));

                currentPageEnd = currentInfo.pageEnd;

                nextInfo = pageDrawer.createPageFromTopLeft(text, currentInfo.pageEnd, width, height);
                publishProgress(new ViewHolder(nextPage, nextInfo.pageBitmap));

                // At offset 0 there is no preceding text, so prevInfo and prevPage are left as
                // they were.
                if (currentInfo.pageBegin > 0) {
                    prevInfo = pageDrawer.createPageFromBottomRight(text, currentInfo.pageBegin, width, height);
                    publishProgress(new ViewHolder(prevPage, prevInfo.pageBitmap));
                }
            }


            return null;
        }

        @Override
        protected void onProgressUpdate(ViewHolder... values) {
            super.onProgressUpdate(values);
            for (ViewHolder holder : values) {
                // onProgressUpdate runs on the UI thread, so the View calls are made there.
                setBitmapToView(holder.view, holder.bitmap);
            }
        }
    }

    public static class PageView extends View implements DisposableView {
        private Bitmap bitmap;

        public PageView(Context context) {
            super(context);
        }

        public void setBitmap(Bitmap bitmap){
            this.bitmap = bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Until a bitmap arrives the view draws nothing of its own.
            if(bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, null);
        }

        @Override
        public void dispose() {
            if(bitmap != null) {
                // recycle frees the pixel memory, and nulling the field makes onDraw skip it
                // afterwards.
                bitmap.recycle();
                bitmap = null;
            }
        }
    }
}
