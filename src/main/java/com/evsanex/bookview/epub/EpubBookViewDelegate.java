/*
 * Connects an EPUB rendering model to the three-pane BookView. The model draws pages into three
 * bitmaps registered here by position (left, centre, right). Its listener callbacks copy those
 * bitmaps into the prev, current and next PageViews and report page-count changes to the
 * EpubListener. Navigation and location queries go straight to the model, whose page numbers run
 * from 1 to totalPagesCount(). The first page-count callback marks the delegate initialized and
 * emits once on initSubject. Reader settings are pushed to the model as font colour, font files
 * and font size.
 */
package com.evsanex.bookview.epub;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.epubear.EpubearSdk;
import com.epubear.FontConfig;
import com.evsanex.HLApplication;
import com.evsanex.api.evsanex.model.EpubTocChapter;
import com.evsanex.bookview.BookView;
import com.evsanex.bookview.BookViewDelegate;
import com.evsanex.bookview.DisposableView;
import com.evsanex.bookview.txt.BackgroundDrawer;
import com.evsanex.bookview.txt.PageDrawer;
import com.evsanex.settings.SettingsManager;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;

public class EpubBookViewDelegate extends BookViewDelegate<EpubBookViewDelegate.PageView> {

    private static final String TAG = "EpubBookViewDelegate";
    /**
     * Renders every page and answers every location query. hasPrev and hasNext treat its current
     * page as 1-based, from 1 up to totalPagesCount().
     */
    private final EpubearSdk model;
    private final EpubListener epubListener;
    /**
     * Turns true in the first onPageCountReady callback and never goes back to false.
     */
    private boolean initialized;
    /**
     * Emits once, when initialized turns true. A PublishSubject only passes on later emissions, so
     * a late subscriber must check initialized() as well.
     */
    private PublishSubject<Void> initSubject = PublishSubject.create();

    /**
     * Holds the bitmap registered with the model for each position. onInvalidate reads the model's
     * drawing from here.
     */
    private Map<EpubearSdk.EPUBBitmapPosition, Bitmap> bitmaps = new HashMap<>();
    /**
     * Assigned by setupViews. onInvalidate dereferences all three, so setupViews must run before
     * the model invalidates.
     */
    private PageView prev;
    private PageView current;
    private PageView next;
    /**
     * Tracked locally by setCurrentPageLocation, goNext and goPrev, but every location getter
     * reads the model instead.
     */
    private int currentPage;
    private BackgroundDrawer backgroundDrawer;

    private final EpubearSdk.EventListener eventListener = new EpubearSdk.EventListener() {

        @Override
        public void onInvalidate() {
            Log.d(TAG, "onInvalidate: ");
            prev.setBitmap(bitmaps.get(EpubearSdk.EPUBBitmapPosition.EPUBBitmapPositionLeft));
            current.setBitmap(bitmaps.get(EpubearSdk.EPUBBitmapPosition.EPUBBitmapPositionCenter));
            next.setBitmap(bitmaps.get(EpubearSdk.EPUBBitmapPosition.EPUBBitmapPositionRight));
            epubListener.pageCountChanged();
        }

        @Override
        public void doInitDisplay() {
            Log.d(TAG, "doInitDisplay: ");
            Bitmap bitmap;
            bitmap = Bitmap.createBitmap(getContainerWidth(), getContainerHeight(), Bitmap.Config.ARGB_8888);
            clearBitmap(bitmap);
            replaceBitmap(EpubearSdk.EPUBBitmapPosition.EPUBBitmapPositionLeft, bitmap);
            bitmap = Bitmap.createBitmap(getContainerWidth(), getContainerHeight(), Bitmap.Config.ARGB_8888);
            clearBitmap(bitmap);
            replaceBitmap(EpubearSdk.EPUBBitmapPosition.EPUBBitmapPositionCenter, bitmap);
            bitmap = Bitmap.createBitmap(getContainerWidth(), getContainerHeight(), Bitmap.Config.ARGB_8888);
            clearBitmap(bitmap);
            replaceBitmap(EpubearSdk.EPUBBitmapPosition.EPUBBitmapPositionRight, bitmap);
        }

        @Override
        public void onChapterReady(int index) {
            Log.d(TAG, "onChapterReady: " + index);
            notifyDataSetChanged();

            epubListener.pageCountChanged();
        }

        @Override
        public void onPageCountReady(int pages) {
            // Only the first report opens the model's current page, notifies the adapter and emits
            // the init signal. Every report still notifies the listener.
            if (!initialized) {
                initialized = true;
                initSubject.onNext(null);
                model.openPage(model.getCurrentPage());
                notifyDataSetChanged();
            }
            epubListener.pageCountChanged();
            Log.d(TAG, "onPageCountReady: " + pages);
        }

        @Override
        public void onLinkClick(String link) {

        }

        @Override
        public void onSearchEnded(String searchString, Map<Integer, RectF[]> result, boolean includeMaskRects) {

        }

    };

    public EpubBookViewDelegate(BookView bookView, EpubearSdk model, EpubListener epubListener, SettingsManager settingsManager) {
        super(bookView);
        this.model = model;
        this.epubListener = epubListener;
        // backgroundDrawer must exist before the model can call doInitDisplay, which paints new
        // bitmaps through it.
        backgroundDrawer = PageDrawer.createBackgroundDrawer(settingsManager);
        model.setEventListener(eventListener);
        model.enableCustomFonts(true);
        onSettingsChanged(settingsManager);
        // Sizes the model's page bitmaps to the container. doInitDisplay later allocates bitmaps
        // of the same size.
        model.updateBitmapSize(getContainerWidth(), getContainerHeight());
    }

    @Override
    public void onSettingsChanged(SettingsManager settingsManager) {
        // In night mode the colour is white with its blue channel lowered by one, i.e. (255, 255,
        // 254). Otherwise the reader's chosen text colour is used.
        model.setFontColor(
                settingsManager.isNightMode() ?
                        Color.rgb(Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE) - 1) :
                        settingsManager.getTextColor()
        );
        // Bold, italic and regular all point at the same asset, so a font name "X.ttf" becomes
        // "fonts/X.ttf" for every style.
        FontConfig fontConfig = new FontConfig();
        fontConfig.LATIN_FONT_BOLD = "fonts/"+ settingsManager.getFontName();
        fontConfig.LATIN_FONT_ITALIC = "fonts/"+ settingsManager.getFontName();
        fontConfig.LATIN_FONT_REGULAR = "fonts/"+ settingsManager.getFontName();
        model.setFontConfig(fontConfig);
        setTextSize(settingsManager);
    }

    public EpubearSdk getModel() {
        return model;
    }

    private void setTextSize(SettingsManager settingsManager) {
        final Resources resources = HLApplication.get().getResources();
        final float scaledDensity = resources.getDisplayMetrics().scaledDensity;
        // The setting is offset by 8 and scaled to pixels. A setting of 18 at scaledDensity 2
        // gives (18 - 8) * 2 = 20 px; a fraction is truncated by the int cast.
        final int size = (int)((settingsManager.getTextSize() - 8) * scaledDensity);
        model.setFontSize(size, true);
    }

    @Override
    protected void setCurrentPageLocation(int location) {

        // The location goes to openPage unchanged, so it must already be a model page number.
        currentPage = location;
        Log.d(TAG, "setCurrentPageLocation: " + location + " . model.current = " + model.getCurrentPage());
        model.openPage(location);
    }

    public void goToChapter(EpubTocChapter chapter) {
        model.openChapter(chapter.getKey());
    }

    @Override
    protected int getNormalizedDataLocation(int dataLocation) {
        // Shifts a zero-based position to the model's 1-based pages; getCurrentLocation subtracts
        // the same 1. Model page 1 is location 0.
        return dataLocation + 1;
    }

    @Override
    public void goNext() {
        // Views are repopulated before the model moves. The local counter changes along with the
        // model's page.
        repopulateViews();
        currentPage++;
        model.openNextPage();
    }

    @Override
    public void goPrev() {
        repopulateViews();
        currentPage--;
        model.openPreviousPage();
    }

    @Override
    public int getCurrentLocation() {
        // Returns a zero-based location, unlike getNextPageLocation and getPrevPageLocation, which
        // return model page numbers.
        return model.getCurrentPage() - 1;
    }

    @Override
    public int getDataLength() {
        return model.totalPagesCount();
    }

    @Override
    protected PageView createPageView(Context context) {
        return new PageView(context);
    }

    @Override
    protected void setupViews(PageView left, PageView center, PageView right) {
        this.prev = left;
        this.current = center;
        this.next = right;
    }

    @Override
    public boolean hasNext() {
        // With 10 pages, page 9 still has a next page and page 10 does not.
        return model.getCurrentPage() < model.totalPagesCount();
    }

    @Override
    public boolean hasPrev() {
        return model.getCurrentPage() > 1;
    }

    @Override
    public boolean hasCurrent() {
        return model.totalPagesCount() > 0;
    }

    @Override
    public int getNextPageLocation() {
        return model.getCurrentPage() + 1;
    }

    @Override
    public int getPrevPageLocation() {
        return model.getCurrentPage() - 1;
    }

    @Override
    public boolean initialized() {
        return initialized;
    }

    @Override
    public Observable<Void> initListener() {
        return initSubject;
    }

    private void clearBitmap(Bitmap bitmap) {
        // Paints the page background over the whole bitmap, so new model buffers never start
        // transparent.
        backgroundDrawer.drawBackground(new Canvas(bitmap));
    }


    /**
     * Register new bitmap in the model
     */
    public void registerBitmap(EpubearSdk.EPUBBitmapPosition bitmapPosition, Bitmap bitmap) {
        // Keeps the local map and the model pointing at the same bitmap for a position.
        bitmaps.put(bitmapPosition, bitmap);
        model.registerBitmap(bitmapPosition, bitmap);
    }

    /**
     * Will replace bitmap in the model by the new reference, or register it if the position has none yet
     */
    public void replaceBitmap(EpubearSdk.EPUBBitmapPosition bitmapPosition, Bitmap bitmap) {
        // A position's first bitmap goes through registerBitmap. Later bitmaps update the map and
        // tell the model to swap its reference.
        if (!bitmaps.containsKey(bitmapPosition)) {
            registerBitmap(bitmapPosition, bitmap);
        } else {
            bitmaps.remove(bitmapPosition);
            bitmaps.put(bitmapPosition, bitmap);
            model.replaceBitmap(bitmapPosition, bitmap);
        }
    }

    /**
     * A view that draws a private copy of a page bitmap at its top-left corner. It can be disposed
     * to recycle that copy.
     */
    public static class PageView extends View implements DisposableView {

        private Bitmap bitmap;

        public PageView(Context context) {
            super(context);
        }

        public void setBitmap(Bitmap bitmap) {
            // Recycles the previous copy, then draws the given bitmap into a new bitmap of the
            // same size and config. The caller's bitmap is left untouched.
            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                Log.d(TAG, "setBitmap: recycling");
                this.bitmap.recycle();
                this.bitmap = null;
            }
            this.bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            new Canvas(this.bitmap).drawBitmap(bitmap, 0, 0, null);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draws nothing until a bitmap is set, and nothing after dispose.
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        }

        /**
         * Replaces the field with the bitmap Bitmap.createBitmap returns for the current one.
         * Nothing happens when no bitmap is set.
         */
        public void copyBitmap() {
            if (bitmap != null) {
                bitmap = Bitmap.createBitmap(bitmap);
            }
        }

        @Override
        public void dispose() {
            // Recycles the copy and clears the field, so a second call does nothing.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    public void subscribeToModel() {
        // Registers this delegate's listener on the model again, as the constructor does.
        model.setEventListener(eventListener);
    }

    /**
     * Told whenever the model reports an invalidation, a ready chapter or a page count.
     */
    public interface EpubListener {
        void pageCountChanged();
    }
}
