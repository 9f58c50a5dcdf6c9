/*
 * Lays plain text out into page bitmaps using the reader's font, colours, margins and alignment.
 * createPageFromTopLeft fills lines forward from a start index, breaking at spaces and line
 * breaks, and returns the bitmap with the start and exclusive end of the text it holds.
 * createPageFromBottomRight walks backward from an end index to find where that page would begin,
 * then renders forward from there. Line width, line count and positions come from a PageMode
 * picked by the same two_pane_book flag as the background. onSettingsChanged refreshes paint, line
 * height and alignment.
 */
package com.evsanex.bookview.txt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.settings.SettingsManager;
import com.evsanex.settings.TextAlign;

public class PageDrawer {

    private final PageMode pageMode;
    private LineDrawer lineDrawer;
    private int lineHeight;
    private Paint paint;
    private final BackgroundDrawer backgroundDrawer;
    private int horizontalOffset;
    private int verticalOffset;

    public PageDrawer(SettingsManager settingsManager) {
        horizontalOffset = settingsManager.getHorizontalPageMargin();
        verticalOffset = settingsManager.getVerticalPageMargin();
        this.pageMode = createPageMode();
        this.backgroundDrawer = createBackgroundDrawer(settingsManager);
        updateLineDrawer(settingsManager);
        // paint must exist before calculateLineHeight, which measures text with it.
        paint = createPaintFromSettingsManager(settingsManager);
        calculateLineHeight(settingsManager);
    }

    /**
     * The two_pane_book resource flag picks the strip-over-tiles background; otherwise plain tiles
     * are used.
     */
    public static BackgroundDrawer createBackgroundDrawer(SettingsManager settingsManager) {
        final boolean twoPane = HLApplication.get().getResources().getBoolean(R.bool.two_pane_book);
        return twoPane ? new BackgroundDrawer.TwoPaneBackgroundDrawer(settingsManager) : new BackgroundDrawer.TileBackgroundDrawer(settingsManager);
    }

    private PageMode createPageMode() {
        final boolean twoPane = HLApplication.get().getResources().getBoolean(R.bool.two_pane_book);
        return twoPane ? new PageMode.DoublePageMode() : new PageMode.SinglePageMode();
    }

    private void updateLineDrawer(SettingsManager settingsManager) {
        lineDrawer = settingsManager.getTextAlign() == TextAlign.Left ? new LineDrawer.LeftAlignLineDrawer() :
                new LineDrawer.JustifyLineDrawer();
    }

    private void calculateLineHeight(SettingsManager settingsManager) {
        Rect r = new Rect();
        // Line height is the pixel height of "LO" scaled by the spacing coefficient. A 30 px bound
        // with coefficient 1.5 gives 45.
        paint.getTextBounds("LO", 0, 2, r);
        lineHeight = (int) (r.height() * settingsManager.getLineSpacingCoefficient());
    }

    private static Paint createPaintFromSettingsManager(SettingsManager settingsManager) {
        final Typeface font = settingsManager.getFont();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(font);
        paint.setTextSize(settingsManager.getSPTextSize());
        paint.setColor(settingsManager.isNightMode() ? settingsManager.getNightModeTextColor() : settingsManager.getTextColor());
        return paint;
    }

    public PageInfo createPageFromTopLeft(String text, int pageStart, int width, int height) {
        // -1 means no end restriction, so the whole text is available.
        return createPageFromTopLeft(text, pageStart, width, height, -1);
    }

    /**
     * Returns the drawn page. The result's pageEnd is exclusive and is where the next page starts.
     * An endRestriction of 0 or more is the last index the page may take.
     */
    public PageInfo createPageFromTopLeft(String text, int pageStart, int width, int height, int endRestriction) {

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        long t = System.currentTimeMillis();

        int maxLineWidth = pageMode.calculateMaxLineWidth(width, horizontalOffset);
        // endRestriction is inclusive, so textEnd becomes the exclusive limit. A restriction of 99
        // stops layout before index 100.
        int textEnd = endRestriction >= 0 ? endRestriction + 1 : text.length();
        int linesCount = pageMode.calculatePageLinesCount(height, lineHeight, verticalOffset);
        final Canvas canvas = new Canvas(bitmap);
        backgroundDrawer.drawBackground(canvas);

        // Start of the line being built. After the loop it is the exclusive end of the page.
        int nextLine = pageStart;
        for (int i = 0; i < linesCount; ++i) {
            int end = nextLine;
            float textLen = 0;
            // add words to the line until it ends with a line break or no longer fits
            while (end < textEnd) {
                // A missing delimiter, or one past the limit, is clamped to textEnd - 1, so the
                // last chunk always ends inside the allowed text.
                final int nextWhiteSpace = alignTextRange(text.indexOf(' ', end), textEnd);
                final int nextLineBreak = alignTextRange(text.indexOf('\n', end), textEnd);
                int nextEnd = Math.min(nextWhiteSpace, nextLineBreak);
                boolean endLine = nextLineBreak == nextEnd;
                // The chosen space or line break is kept at the end of the chunk. For "ab cd\nef"
                // from 0, the first chunk is "ab "; the next ends at the break with "cd\n", which
                // ends the line.
                nextEnd = nextEnd + 1;
                float nextTextLen = paint.measureText(text.substring(end, nextEnd)) + textLen;
                // A chunk that fits extends the line. One that doesn't is left for the next line,
                // and end stays where it was.
                if (nextTextLen <= maxLineWidth) {
                    textLen = nextTextLen;
                    end = nextEnd;
                } else {
                    endLine = true;
                }
                if (endLine) {
                    break;
                }
            }

            final float drawWidth = pageMode.calculateX(i, linesCount, maxLineWidth, horizontalOffset);
            final float drawHeight = pageMode.calculateY(i, linesCount, lineHeight, verticalOffset);

            // Line breaks and carriage returns are removed before drawing, and a byte order mark
            // becomes a space.
            String line = text.substring(nextLine, end)
                    .replaceAll("\n", "")
                    .replaceAll("\r", "")
                    .replace('\ufeff',' ');

            lineDrawer.drawLine(canvas, paint, line, drawWidth, drawHeight, maxLineWidth);
            nextLine = end;
        }

        Log.d("bookView", "draw time = " + (System.currentTimeMillis() - t));
        // nextLine now marks where the following page starts.
        return new PageInfo(bitmap, pageStart, nextLine);
    }

    public PageInfo createPageFromBottomRight(String text, int pageEnd, int width, int height) {
        // pageEnd is exclusive and must be at least 1. A line break just before it is dropped from
        // this page.
        if (text.charAt(pageEnd - 1) == '\n') {
            pageEnd -= 1;
        }
        final long startMillisTime = System.currentTimeMillis();
        int pageStart = pageEnd;
        float nextLineRightWidth = 0;
        int maxLineWidth = pageMode.calculateMaxLineWidth(width, horizontalOffset);
        int linesCount = pageMode.calculatePageLinesCount(height, lineHeight, verticalOffset);

        // Each pass moves pageStart back over one line's worth of words. It stops at a line break,
        // at text start, or when the next word would overflow.
        for (int i = 0; i < linesCount; i++) {
            while (true) {
                if (pageStart <= 0) {
                    break;
                }
                // The nearest space and line break before pageStart are found; when there is none,
                // the text start is used.
                int nextLineRightEndWhiteSpace = TextUtils.lastIndexOf(text, ' ', pageStart - 1);
                nextLineRightEndWhiteSpace = backAlignTextRange(nextLineRightEndWhiteSpace);
                int nextLineRightEndLineBreak = TextUtils.lastIndexOf(text, '\n', pageStart - 1);
                nextLineRightEndLineBreak = backAlignTextRange(nextLineRightEndLineBreak);

                // The later delimiter is the closer one. If it is the line break, this chunk ends
                // the line.
                int nextLineStart = Math.max(nextLineRightEndWhiteSpace, nextLineRightEndLineBreak);
                boolean endLine = nextLineRightEndLineBreak == nextLineStart;
                float nextLineRightWidthCopy = nextLineRightWidth;
                nextLineRightWidth += paint.measureText(text.substring(nextLineStart, pageStart));
                // On overflow the width is rolled back and pageStart stays put, so the line starts
                // after the word that didn't fit.
                boolean lineWidthExceeded = nextLineRightWidth > maxLineWidth;
                if(lineWidthExceeded){
                    nextLineRightWidth = nextLineRightWidthCopy;
                    endLine = true;
                } else {
                    pageStart = nextLineStart;
                }
                if(endLine){
                    break;
                }
            }
            nextLineRightWidth = 0;
        }

        Log.d("bookView", "draw time = " + (System.currentTimeMillis() - startMillisTime));
        boolean skipFirst = false;
        // The backward walk stops on a delimiter. Unless at the text start, that space or break
        // belongs to the previous page and is skipped.
        if(pageStart != 0) {
            skipFirst = text.charAt(pageStart) == '\n' || text.charAt(pageStart) == ' ';
        }
        if(skipFirst){
            pageStart +=1;
        }
        // The final page is drawn forward from the found start, limited to the last index before
        // pageEnd.
        return createPageFromTopLeft(text, pageStart, width, height, pageEnd - 1);
    }

    /**
     * Clamps a forward search result into range: -1 or anything past endPos - 1 becomes endPos -
     * 1. For example, (-1, 8) gives 7.
     */
    private static int alignTextRange(int pos, int endPos){
        if(pos == -1){
            return endPos - 1;
        }
        return pos > endPos - 1 ? endPos - 1 : pos;
    }

    /**
     * A failed backward search becomes index 0, the start of the text.
     */
    private static int backAlignTextRange(int pos){
        if(pos == -1){
            return 0;
        }
        return pos;
    }

    /**
     * Paint is rebuilt before the line height is measured with it. Margins, page mode and
     * background stay as set by the constructor.
     */
    public void onSettingsChanged(SettingsManager settingsManager) {
        paint = createPaintFromSettingsManager(settingsManager);
        calculateLineHeight(settingsManager);
        updateLineDrawer(settingsManager);
    }

    public static class PageInfo{
        public Bitmap pageBitmap;
        public int pageBegin;
        public int pageEnd;

        public PageInfo(Bitmap pageBitmap, int pageBegin, int pageEnd) {
            this.pageBitmap = pageBitmap;
            this.pageBegin = pageBegin;
            this.pageEnd = pageEnd;
        }

        /**
         * Recycles the page bitmap and clears it, so a second call does nothing.
         */
        public void dispose(){
            if(pageBitmap != null){
                pageBitmap.recycle();
                pageBitmap = null;
            }
        }
    }
}
