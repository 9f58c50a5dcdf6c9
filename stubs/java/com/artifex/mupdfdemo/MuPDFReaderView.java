/*
 * Stand-in for the MuPDF viewer library (not served by any registry): the PDF reader view. A tap
 * near the left or right edge or a horizontal fling turns the page, a tap elsewhere goes to
 * onTapMainDocArea, and dragging reports onDocMotion. The blank stand-in pages hold no links or
 * form fields, so onHit is never reached.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MuPDFReaderView extends ReaderView {

    private static final float TAP_PAGE_MARGIN = 0.2f;

    private final GestureDetector gestureDetector;

    public MuPDFReaderView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (e.getX() < getWidth() * TAP_PAGE_MARGIN) {
                    smartMoveBackwards();
                } else if (e.getX() > getWidth() * (1 - TAP_PAGE_MARGIN)) {
                    smartMoveForwards();
                } else {
                    onTapMainDocArea();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                onDocMotion();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX < 0) {
                        smartMoveForwards();
                    } else {
                        smartMoveBackwards();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Pages always fit the view, so there is nothing to scroll through before the next page.
     */
    public void smartMoveForwards() {
        moveToNext();
    }

    public void smartMoveBackwards() {
        moveToPrevious();
    }

    protected void onTapMainDocArea() {
    }

    protected void onDocMotion() {
    }

    protected void onHit(MuPDFView.Hit item) {
    }
}
