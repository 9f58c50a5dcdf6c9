/*
 * Stand-in for the MuPDF viewer library (not served by any registry): a page of the reader, drawn
 * as a blank white sheet with the page's proportions, centred and fitted to the view.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

public class MuPDFPageView extends View implements MuPDFView {

    private final Paint paint = new Paint();
    private PointF size;

    public MuPDFPageView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
    }

    public void setPageSize(PointF size) {
        this.size = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (size == null || size.x <= 0 || size.y <= 0) {
            return;
        }
        float scale = Math.min(getWidth() / size.x, getHeight() / size.y);
        float width = size.x * scale;
        float height = size.y * scale;
        float left = (getWidth() - width) / 2;
        float top = (getHeight() - height) / 2;
        canvas.drawRect(left, top, left + width, top + height, paint);
    }

    // The page is drawn directly, so no rendered bitmaps are held.
    @Override
    public void releaseBitmaps() {
    }
}
