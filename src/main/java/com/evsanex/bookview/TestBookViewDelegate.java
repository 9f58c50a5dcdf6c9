/*
 * Stub delegate that reports no pages and is never initialized, so a BookView using it shows
 * nothing and ignores every page selection.
 */
package com.evsanex.bookview;

import android.content.Context;
import android.widget.TextView;

import com.evsanex.settings.SettingsManager;

import rx.Observable;

public class TestBookViewDelegate extends BookViewDelegate<TextView> {
    public TestBookViewDelegate(BookView bookView) {
        super(bookView);
    }

    @Override
    public Observable<Void> initListener() {
        // Completes at once without emitting an item.
        return Observable.empty();
    }

    @Override
    protected TextView createPageView(Context context) {
        return null;
    }

    @Override
    protected void setupViews(TextView prevView, TextView currentView, TextView nextView) {
    }

    @Override
    public boolean hasCurrent() {
        // With no current page, recalculatePageCount yields 0, so the adapter never instantiates a
        // page.
        return false;
    }

    @Override
    public boolean hasPrev() {
        return false;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public int getDataLength() {
        return 0;
    }

    @Override
    public int getCurrentLocation() {
        return 0;
    }

    @Override
    public int getNextPageLocation() {
        return 0;
    }

    @Override
    public int getPrevPageLocation() {
        return 0;
    }

    @Override
    protected int getNormalizedDataLocation(int textLocation) {
        return 0;
    }

    @Override
    protected void setCurrentPageLocation(int location) {
    }

    @Override
    public void onSettingsChanged(SettingsManager settingsManager) {
    }

    @Override
    public boolean initialized() {
        // BookView's onPageSelected returns early while this is false.
        return false;
    }
}
