/*
 * Base for the content side of BookView: subclasses track a location in their data and build page
 * views, while this class holds the previous, current and next view and keeps the pager in step.
 * The adapter pulls the three views through the get…Page methods. goPrev and goNext shift the
 * location and rebuild all views, and goToLocation also moves the pager to the slot that fits the
 * new position. notifyDataSetChanged and notifyAdapter need the adapter attached first.
 */
package com.evsanex.bookview;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.evsanex.settings.SettingsManager;

import rx.Observable;

public abstract class BookViewDelegate<TView extends View> {
   private final Context context;
   private final BookView bookView;
   private BookPagerAdapter adapter;
   private TView prevView;
   private TView currentView;
   private TView nextView;

   public abstract Observable<Void> initListener();
   public abstract boolean initialized();
   public abstract void onSettingsChanged(SettingsManager settingsManager);
   public abstract boolean hasCurrent();
   public abstract boolean hasPrev();
   public abstract boolean hasNext();
   public abstract int getDataLength();
   public abstract int getCurrentLocation();
   public abstract int getNextPageLocation();
   public abstract int getPrevPageLocation();
   protected abstract int getNormalizedDataLocation(int textLocation);
   protected abstract void setCurrentPageLocation(int location);
   protected abstract TView createPageView(Context context);
   protected abstract void setupViews(TView prevView, TView currentView, TView nextView);

   public BookViewDelegate(BookView bookView) {
      this.bookView = bookView;
      context = bookView.getContext();
   }

   public void attachToAdapter(BookPagerAdapter adapter) {
      this.adapter = adapter;
   }

   public void goToLocation(int textLocation) {
      int normalizedTextLocation = getNormalizedDataLocation(textLocation);
      Log.d("BookPagerDelegate", "goto textLocation: " + normalizedTextLocation);
      setCurrentPageLocation(normalizedTextLocation);

      // Without a previous page the current one must sit in slot 0. If the pager is on slot 0 but
      // a previous page now exists, it moves to the middle so that page has room. Old views are
      // disposed before the slot changes.
      if (!hasPrev()) {
         disposeViews();
         bookView.moveToFirst();
      } else if (bookView.isFirstPage()){
         disposeViews();
         bookView.moveToCentral();
      }

      // Without a next page the current page takes the last slot.
      if (!hasNext()) {
         bookView.moveToLast();
      }

      repopulateViews();

      // The adapter notify re-instantiates every page from the views just built.
      if(adapter != null)
          adapter.notifyDataSetChanged();
   }

   public TView getCurrentPage() {
      // A missing view rebuilds all three views, not just this one.
      if (currentView == null)
         repopulateViews();
      return currentView;
   }

   public TView getNextPage() {
      if (nextView == null)
         repopulateViews();
      return nextView;
   }

   public TView getPrevPage() {
      if (prevView == null)
         repopulateViews();
      return prevView;
   }

   public void goPrev() {
      setCurrentPageLocation(getPrevPageLocation());
      repopulateViews();
   }

   public void goNext() {
      setCurrentPageLocation(getNextPageLocation());
      repopulateViews();
   }

   public void dispose() {
      disposeViews();
   }

   protected int getContainerWidth() {
      return bookView.getWidth();
   }

   protected int getContainerHeight() {
      return bookView.getHeight();
   }

   /**
    * Views are rebuilt before the count is recomputed and the pager notified, so the pager
    * re-requests pages that already exist.
    */
   public void notifyDataSetChanged() {
      repopulateViews();
      adapter.recalculatePageCount();
      adapter.notifyDataSetChanged();
   }

   /**
    * Redraws without rebuilding views or recomputing the page count.
    */
   protected void notifyAdapter() { // for subclasses
      adapter.notifyDataSetChanged();
   }

   private void disposeViews(){
      if (prevView instanceof DisposableView) {
         ((DisposableView)prevView).dispose();
         prevView.invalidate();
      }
      if (currentView instanceof DisposableView) {
         ((DisposableView)currentView).dispose();
         currentView.invalidate();
      }
      if (nextView instanceof DisposableView) {
         ((DisposableView)nextView).dispose();
         nextView.invalidate();
      }
   }

   /**
    * Each call creates three new views and hands them to setupViews in previous, current, next
    * order.
    */
   protected void repopulateViews() {
      currentView = createPageView(context);
      nextView = createPageView(context);
      prevView = createPageView(context);
      setupViews(prevView, currentView, nextView);
   }
}
