/*
 * Fast-scroll bar for a vertical RecyclerView that supplies its library base class with
 * calculators. When onCreateScrollProgressCalculator runs, it builds one bounds provider from the
 * bar and handle views and shares it between the progress and screen-position calculators. Until
 * then both fields are null, so getScrollProgressCalculator returns null and moveHandleToPosition
 * does nothing.
 */
package com.evsanex.view;

import android.content.Context;
import android.util.AttributeSet;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;
import xyz.danoz.recyclerviewfastscroller.calculation.position.VerticalScreenPositionCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.TouchableScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.VerticalLinearLayoutManagerScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.VerticalScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class VerticalFastScroller extends VerticalRecyclerViewFastScroller {
    private VerticalScrollProgressCalculator scrollProgressCalculator;
    private VerticalScreenPositionCalculator screenPositionCalculator;

    public VerticalFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VerticalFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalFastScroller(Context context) {
        super(context);
    }

    @Override
    protected TouchableScrollProgressCalculator getScrollProgressCalculator() {
        return scrollProgressCalculator;
    }

    @Override
    protected void onCreateScrollProgressCalculator() {
        // The range ends a handle height before the bar's bottom so the handle never overhangs: a
        // bar at y=100, 500 high, with a 50-high handle gives 100..550.
        VerticalScrollBoundsProvider scrollBoundsProvider = new VerticalScrollBoundsProvider(
                mBar.getY(),
                mBar.getY() + mBar.getHeight() - mHandle.getHeight());
        scrollProgressCalculator =
                new VerticalLinearLayoutManagerScrollProgressCalculator(scrollBoundsProvider);
        // Both calculators share these bounds, so progress read from a touch and the handle
        // position drawn from progress use one range.
        screenPositionCalculator = new VerticalScreenPositionCalculator(scrollBoundsProvider);
    }

    @Override
    public void moveHandleToPosition(final float progress) {
        // Skips calls made before the calculators exist.
        if(screenPositionCalculator != null) {
            final float yPosition = screenPositionCalculator.getYPositionFromScrollProgress(progress);
            mHandle.setY(yPosition);
        }
    }
}
