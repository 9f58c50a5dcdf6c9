/*
 * Wraps a ViewPager in a FrameLayout and turns it into a page turner driven by a BookViewDelegate.
 * Taps near the left or right edge turn pages, and swipes are handled by the pager itself. A
 * page-change listener then tells the delegate to step back or forward. After a user flip settles,
 * the pager jumps back to the middle slot and the adapter is refreshed, so a previous and a next
 * page stay on either side of the current one when they exist.
 */
package com.evsanex.bookview;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class BookView extends FrameLayout {

   /**
    * Fraction of the width at each edge that counts as a paging tap. It is capped at half so the
    * two zones cannot overlap.
    */
   private static final float MAX_PAGING_AREA = 0.5f;
   private static final float DEFAULT_PAGING_AREA = .25f;

   private BookViewDelegate delegate;

   private ViewPager viewPager;
   private BookPagerAdapter pagerAdapter;
   private OnPageChangeListenerImpl onPageChangeListener;
   private BookViewListener listener;

   private float pagingArea = DEFAULT_PAGING_AREA;

   public BookView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public BookView(Context context) {
      super(context);
      init();
   }

   private void init() {
      viewPager = new ViewPager(getContext());
      onPageChangeListener = new OnPageChangeListenerImpl();
      viewPager.addOnPageChangeListener(onPageChangeListener);
      addView(viewPager);

      // When the detector reports a tap handled, the touch listener returns true and the ViewPager
      // skips that event; drags are not claimed by the detector and stay with the pager.
      final GestureDetector gestureDetector = new GestureDetector(getContext(), viewPagerGestureListener);

      viewPager.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
               return gestureDetector.onTouchEvent(event);
         }
      });
   }

   public void setBookViewDelegate(BookViewDelegate delegate) {
      this.delegate = delegate;
         initAdapter(delegate);
   }

   private void initAdapter(BookViewDelegate delegate){
      pagerAdapter = new BookPagerAdapter(viewPager, delegate);
      viewPager.setAdapter(pagerAdapter);
      // Slot 0 holds the previous page when one exists, so the pager starts on slot 1 to show the
      // current page.
      if (delegate.hasPrev())
         viewPager.setCurrentItem(1);
   }

   public void setBookViewListener(BookViewListener listener) {
      this.listener = listener;
   }

   /**
    * Slots 0, 1 and 2 hold the previous, current and next page. These moves do not set
    * userScrolled, so onPageSelected treats them as system moves and does not step the delegate.
    */
   public void moveToFirst() {
      viewPager.setCurrentItem(0);
   }

   public void moveToLast() {
      viewPager.setCurrentItem(2);
   }

   public boolean isFirstPage() {
      return viewPager.getCurrentItem() == 0;
   }

   public void moveToCentral() {
      viewPager.setCurrentItem(1);
   }

   public void setPagingArea(float area) {
      // Clamps to 0..0.5; e.g. 0.7 becomes 0.5, where both bounds meet at the middle. At 0 no tap
      // falls in a paging zone.
      area = Math.min(Math.max(0, area), MAX_PAGING_AREA);
      pagingArea = area;
   }

   public void turnRight() {
      if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
         // Marking the move as the user's makes onPageSelected call delegate.goNext and lets the
         // idle state re-centre the pager.
         onPageChangeListener.userScrolled = true;
         viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
      }
   }

   public void turnLeft() {
      if (viewPager.getCurrentItem() > 0) {
         onPageChangeListener.userScrolled = true;
         viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
      }
   }

   /* Listeners */

   private GestureDetector.OnGestureListener viewPagerGestureListener = new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
         if (delegate != null) {
            float x = e.getX();
            // E.g. width 1000 and pagingArea 0.25 give bounds 250 and 750: a tap at 100 turns
            // left, a tap at 900 turns right, and a tap at 500 goes to the listener.
            float leftBound = getWidth() * pagingArea;
            float rightBound = getWidth() * (1 - pagingArea);
            if (x < leftBound) {
               turnLeft();
            } else if (x > rightBound) {
               turnRight();
            } else {
               if (listener != null)
                  listener.onTapNonPagingArea();
            }
            return true;
         }
         return false;
      }
   };

   @Override
   protected Parcelable onSaveInstanceState() {
      return super.onSaveInstanceState();
   }

   @Override
   protected void onRestoreInstanceState(Parcelable state) {
      super.onRestoreInstanceState(state);
   }

   private class OnPageChangeListenerImpl extends ViewPager.SimpleOnPageChangeListener {

      /**
       * userScrolled marks a move started by a drag or by turnLeft/turnRight. pageChanged records
       * that such a move selected a new page, and both flags are cleared together once the pager
       * settles.
       */
      private boolean userScrolled;
      private boolean pageChanged;
      private boolean leftFlip;
      private int lastPosition;

      @Override
      public void onPageSelected(int position) {
         // Returning here also leaves lastPosition unchanged.
         if (!delegate.initialized())
            return;

         // Direction comes from comparing with the previous selection, which starts at 0.
         leftFlip = position < lastPosition;

         if (userScrolled) { //Move by user
            pageChanged = true;
            if (leftFlip)
               delegate.goPrev();
            else
               delegate.goNext();
         } else {
            // A forward move that is not the user's grows the page count by one, up to three, when
            // the delegate has a next page, so a next slot appears.
            if (!leftFlip) {
               if (delegate.hasNext() && pagerAdapter.getCount() < BookPagerAdapter.MAX_PAGE_COUNT) { //Move by system
                  pagerAdapter.incCount();
                  pagerAdapter.notifyDataSetChanged();
               }
            }
         }

         lastPosition = position;
         Log.d("infiniteViewPager", "position = " + position);
         if (listener != null)
            listener.onPageChanged(delegate);
      }

      @Override
      public void onPageScrollStateChanged(int state) {
         if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            userScrolled = true;
            Log.d("infiniteViewPager", "Scroll dragging");
         } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            Log.d("infiniteViewPager", "Scroll idle");
            // Only a settled user flip re-centres the pager. E.g. with pages at slots 0/1/2, a
            // swipe to 2 calls goNext; here setCurrentItem(1) follows with userScrolled already
            // cleared, so that selection counts as a system move and does not step the delegate
            // again.
            if (userScrolled && pageChanged) {
               userScrolled = false;
               pageChanged = false;
               if (leftFlip && delegate.hasPrev() ||
                       (!leftFlip && delegate.hasNext())) {
                  viewPager.setCurrentItem(1);

                  if (!leftFlip) {
                     if (delegate.hasNext() && pagerAdapter.getCount() < BookPagerAdapter.MAX_PAGE_COUNT)
                        pagerAdapter.incCount();
                  }
               }
               // With POSITION_NONE this rebuilds all pages from the delegate's freshly built
               // views.
               pagerAdapter.notifyDataSetChanged();
            }
         } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
            Log.d("infiniteViewPager", "Scroll settling");
         }
      }
   }

   /**
    * Callbacks for taps in the middle zone and for every page selection made once the delegate is
    * initialized.
    */
   public interface BookViewListener {
      void onTapNonPagingArea();
      void onPageChanged(BookViewDelegate delegate);
   }
}
