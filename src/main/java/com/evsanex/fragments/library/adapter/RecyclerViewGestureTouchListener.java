/*
 * Detects taps and horizontal flings on RecyclerView items, and passes them to the adapter's
 * gesture delegate. Touch events are intercepted only when the adapter says the item under the
 * finger supports gestures. After that, every event goes to the detector. A fling counts as a
 * swipe only when it starts and ends on the same item, moves more horizontally than vertically,
 * and passes the distance and velocity thresholds.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerViewGestureTouchListener extends RecyclerView.SimpleOnItemTouchListener {
    public static final String LOG_TAG = "GestureTouchListener";
    private final GestureDetectorCompat gestureDetectorCompat;
    private final LibraryAdapter adapter;
    private final RecyclerView recyclerView;
    /**
     * Uses the recyclerView field instead of the callback parameter. The rv passed in is not used
     * by either callback here.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // The distance is in pixels and the velocity in pixels per second, as GestureDetector
        // reports them.
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // The tap is sent to the item under the point where the finger lifted.
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            int position = recyclerView.getChildAdapterPosition(child);
            if (child != null) {
                adapter.getGestureDelegate().onSingleTap(child, position);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d(LOG_TAG, "onFling Vx = " + velocityX + " Vy = " + velocityY);
            Log.d(LOG_TAG, "e1 = " + e1 + "e2 = " + e2);

            // GestureDetector can report a fling without a down event, so both events are checked
            // first.
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();

            View childStart = recyclerView.findChildViewUnder(e1.getX(), e1.getY());
            int positionStart = recyclerView.getChildAdapterPosition(childStart);
            View childEnd = recyclerView.findChildViewUnder(e2.getX(), e2.getY());
            int positionEnd = recyclerView.getChildAdapterPosition(childEnd);

            // The gesture is rejected if it crosses items, starts outside any item, or moves at
            // least as far vertically as horizontally.
            if (positionEnd != positionStart || positionStart == RecyclerView.NO_POSITION || Math.abs(diffX) <= Math.abs(diffY)) {
                return false;
            }

            // For example, a move from x 300 to x 150 at -800 px/s gives diffX -150 and passes
            // both thresholds, so the swipe is reported with left set to true.
            if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    adapter.getGestureDelegate().onSwipe(childStart, positionStart, false);

                } else {
                    adapter.getGestureDelegate().onSwipe(childStart, positionStart, true);
                }
            }
            // a horizontal fling within one item is consumed even below the swipe thresholds
            return true;
        }

    };

    public RecyclerViewGestureTouchListener(Context context, RecyclerView recyclerView, LibraryAdapter adapter) {
        super();
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        gestureDetectorCompat = new GestureDetectorCompat(context, gestureListener);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The position under the touch decides whether the detector sees this event at all.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        int position = recyclerView.getChildAdapterPosition(child);
        if (adapter.supportGestures(position)) {
            return gestureDetectorCompat.onTouchEvent(e);
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // Feeds the events of an intercepted gesture to the detector, so it can finish recognising
        // taps and flings.
        gestureDetectorCompat.onTouchEvent(e);
    }
}
