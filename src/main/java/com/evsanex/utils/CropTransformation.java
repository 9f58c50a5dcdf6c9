/*
 * Picasso transformation that scales a bitmap to fill a target size without changing its aspect
 * ratio, then crops the overflow. transform takes the larger of the two scale factors, centres the
 * image horizontally, places it vertically through getTop by CropType, draws it into a new bitmap
 * and recycles the source.
 */
package com.evsanex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

public class CropTransformation implements Transformation {
    public enum CropType {
        TOP, CENTER, BOTTOM
    }

    private int mWidth;
    private int mHeight;
    private CropType mCropType = CropType.TOP;

    public CropTransformation() {}
    public CropTransformation(int width, int height, CropType cropType) {
        mWidth = width;
        mHeight = height;
        mCropType = cropType;
    }

    public CropTransformation(int width, int height) {
        this(width, height, CropType.CENTER);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A zero dimension takes the source's size; because the fields are overwritten, the first
        // bitmap's size stays for later calls and shows up in key().
        mWidth = mWidth == 0 ? source.getWidth() : mWidth;
        mHeight = mHeight == 0 ? source.getHeight() : mHeight;

        // The larger ratio makes the image cover the whole target: a 200×100 source into 100×100
        // scales by 1.0, stays 200×100, and gets left = -50, so 50 pixels are cut from each side.
        final float scale = Math.max((float)mWidth / source.getWidth(), (float)mHeight / source.getHeight());
        final float scaledWidth = scale * source.getWidth();
        final float scaledHeight = scale * source.getHeight();
        final float left = (mWidth - scaledWidth) / 2;
        final float top = getTop(scaledHeight);
        final RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        Bitmap result = Bitmap.createBitmap(mWidth, mHeight, source.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, null, targetRect, null);
        // The source is recycled here because a new bitmap is returned in its place.
        source.recycle();

        return result;
    }

    @Override
    public String key() {
        return "CropTransformation(width=" + mWidth + ", height=" + mHeight + ", cropType=" + mCropType + ")";
    }

    /**
     * With a scaled height of 200 in a 100 target, CENTER gives top -50, BOTTOM gives -100 and TOP
     * keeps 0.
     */
    private float getTop(float scaledHeight) {
        float top = 0;
        switch (mCropType) {
            case TOP:
                break;
            case CENTER:
                top = (mHeight - scaledHeight) / 2;
                break;
            case BOTTOM:
                top = mHeight - scaledHeight;
                break;
        }

        return top;
    }
}
