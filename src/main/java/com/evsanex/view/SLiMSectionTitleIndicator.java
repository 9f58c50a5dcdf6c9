/*
 * Section title bubble for a RecyclerView fast scroller that follows the scroll handle. On the
 * first layout it builds a vertical position calculator over the parent's height. After that,
 * setProgress turns scroll progress into a Y coordinate, and setSection shows the section's title.
 */
package com.evsanex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.evsanex.R;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;
import xyz.danoz.recyclerviewfastscroller.calculation.position.VerticalScreenPositionCalculator;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class SLiMSectionTitleIndicator extends SectionTitleIndicator<String> {

    private VerticalScreenPositionCalculator screenPositionCalculator;
    private int handleOffset;

    public SLiMSectionTitleIndicator(Context context) {
        super(context);
    }

    public SLiMSectionTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SLiMSectionTitleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Built only once, from the sizes of the first layout, so later size changes keep the old
        // bounds. setProgress uses the calculator, so it must not run before the first layout.
        if (screenPositionCalculator == null) {
            handleOffset = getResources().getDimensionPixelOffset(R.dimen.list_item_height);
            ViewGroup parent = (ViewGroup) getParent();
            // The track runs from one list-item height down to the point where the bubble's bottom
            // meets the parent's bottom.
            VerticalScrollBoundsProvider boundsProvider = new VerticalScrollBoundsProvider(handleOffset, parent.getHeight() - this.getHeight());
            screenPositionCalculator = new VerticalScreenPositionCalculator(boundsProvider);
        }
    }

    @Override
    public void setProgress(float position) {
        float newHandleOffset = screenPositionCalculator.getYPositionFromScrollProgress(position);
        // Shifts the calculated position up by one list-item height, the same offset used as the
        // track's start.
        this.setY(newHandleOffset - handleOffset);
    }

    @Override
    public void setSection(String section) {
        this.setTitleText(section);
    }
}
