/*
 * Endless banner carousel that keeps three adapter views as children: the shown one, and a
 * neighbour placed one width to each side. A swipe slides all three by a full width. Afterwards
 * the references rotate, the view that left is removed, the adapter supplies a fresh neighbour,
 * and currentItem wraps around the adapter count. An optional timer swipes left every
 * autoUpdateTimeOut ms through a Handler, and banners implementing FutureView can hold off a swipe
 * until they report ready. Until setAdapter is called, swipes do nothing.
 */
package com.evsanex.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class BannersView extends FrameLayout {
    private static final long DURATION = 500;

    public static final String LOG_TAG = "BannersView";
    public interface BannersAdapter {
        View getBanner(int index);
        int getCount();
    }

    /**
     * Optional interface for banners that load their content; a swipe towards one that is not
     * ready is skipped.
     */
    public interface FutureView {
        boolean isReady();
    }

    private BannersAdapter adapter;
    private View currentView;
    private View leftView, rightView;
    /**
     * Adapter index of currentView; alignCurrentItem keeps it between 0 and count minus 1 after
     * each swipe.
     */
    private int currentItem;

    /**
     * True while a slide runs; further swipes are ignored until onAnimationEnd clears it.
     */
    private boolean isAnimated;
    private boolean attachedToWindow;
    private int autoUpdateTimeOut = 7000;
    private boolean autoUpdate;
    /**
     * The Handler is bound to the thread that builds the view, so ticks run there. The runnable
     * swipes left, towards the next index.
     */
    private Handler autoUpdateHandler = new Handler();
    private Runnable autoUpdateRunnable = this::swipeLeft;

    public BannersView(Context context) {
        super(context);
    }

    public BannersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void swipeRight() {
        internalSwipe(false);
    }

    public void swipeLeft() {
        internalSwipe(true);
    }

    public void setAdapter(BannersAdapter adapter) {
        this.adapter = adapter;
        populateViews();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (currentView == null) {
            return;
        }
        int viewWidth = right - left;
        int viewHeight = bottom - top;
        // The neighbours sit just outside the visible bounds, so a translation of one width brings
        // either one into view.
        leftView.layout(-viewWidth, 0, 0, viewHeight);
        currentView.layout(0, 0, viewWidth, viewHeight);
        rightView.layout(viewWidth, 0, viewWidth * 2, viewHeight);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
        if (autoUpdate) {
            Log.d(LOG_TAG, "stopAutoUpdate");
            stopAutoUpdate();
        }
    }

    private void internalSwipe(boolean left) {
        if (isAnimated) {
            return;
        }
        View newView = (left ? rightView : leftView);
        if (currentView == null || newView instanceof FutureView && !((FutureView) newView).isReady()) {
            if (autoUpdate) {
                // Nothing to swipe to yet: the automatic tick comes again later.
                autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
                autoUpdateHandler.postDelayed(autoUpdateRunnable, autoUpdateTimeOut);
            }
            return;
        }
        if (autoUpdate) {
            autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
        }
        isAnimated = true;
        int parentWidth = getWidth();
        // A left swipe moves every view by minus the width, which brings rightView to x 0; a right
        // swipe is the mirror case.
        int finalPos = left ? -parentWidth : parentWidth;
        rightView.animate().translationXBy(finalPos).setDuration(DURATION);
        leftView.animate().translationXBy(finalPos).setDuration(DURATION);
        currentView.animate().translationXBy(finalPos).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            // Guards against onAnimationEnd running twice. The rotation happens only while the
            // view is attached; detached, the views go back to their slots unrotated.
            boolean called;
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!called && !attachedToWindow) {
                    called = true;
                    leftView.setTranslationX(0);
                    currentView.setTranslationX(0);
                    rightView.setTranslationX(0);
                    isAnimated = false;
                }
                if (!called && attachedToWindow) {
                    called = true;
                    // Example with 5 banners: a left swipe from index 4 makes 5, which
                    // alignCurrentItem wraps to 0, so the new right neighbour is banner 1.
                    currentItem += left ? 1 : -1;
                    alignCurrentItem();
                    if (left) {
                        removeView(leftView);
                        leftView = currentView;
                        currentView = rightView;
                        // The new neighbour is fetched after currentItem has moved, so rightIndex
                        // already points one past the new centre.
                        rightView = adapter.getBanner(rightIndex());
                        addView(rightView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    }
                    else {
                        removeView(rightView);
                        rightView = currentView;
                        currentView = leftView;
                        leftView = adapter.getBanner(leftIndex());
                        addView(leftView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    }
                    // Reset the translation left over from the swipe animation
                    leftView.setTranslationX(0);
                    currentView.setTranslationX(0);
                    rightView.setTranslationX(0);
                    // Requests a new layout pass so that onLayout moves the rotated views into
                    // their slots.
                    getParent().requestLayout();
                    isAnimated = false;
                    if (autoUpdate) {
                        // The pending tick was removed when the swipe started, so exactly one tick
                        // is queued again here.
                        autoUpdateHandler.postDelayed(autoUpdateRunnable, autoUpdateTimeOut);
                    }
                }
            }
        });
    }

    private void populateViews() {
        if (adapter == null) {
            return;
        }
        leftView = adapter.getBanner(leftIndex());
        currentView = adapter.getBanner(currentItem);
        rightView = adapter.getBanner(rightIndex());
        removeAllViews();
        addView(leftView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(currentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(rightView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Only drops the pending tick. autoUpdate stays true, so a swipe that finishes later schedules
     * the next tick again.
     */
    public void stopAutoUpdate() {
        autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
    }

    public void startAutoUpdate() {
        autoUpdate = true;
        autoUpdateHandler.postDelayed(autoUpdateRunnable, autoUpdateTimeOut);
    }

    private int leftIndex() {
        // Wraps around: with 5 banners, index 0 has banner 4 on its left. Without an adapter the
        // result is -1.
        return (adapter == null ? -1 : ((currentItem - 1 >= 0 ? currentItem - 1 : adapter.getCount() - 1)));
    }

    private int rightIndex() {
        return (adapter == null) ? -1 : ((currentItem + 1 < adapter.getCount() ? currentItem + 1 : 0));
    }

    private void alignCurrentItem() {
        // Adds or subtracts the count until the index is back in range; after a single swipe this
        // takes at most one step.
        while (currentItem < 0) {
            currentItem += adapter.getCount();
        }
        while (currentItem >= adapter.getCount()) {
            currentItem -= adapter.getCount();
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }
}
