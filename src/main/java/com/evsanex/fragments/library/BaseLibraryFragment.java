/*
 * Base for library list screens built on one RecyclerView and a LibraryAdapter. onCreate lets the
 * subclass add its data sources, then appends a progress row source and restores saved state.
 * onViewCreated sets up the layout manager, the adapter, the scroll listener and a gesture
 * listener, and starts loading through runRequestIfNeeded. Subclasses decide progress through
 * checkProgress, which ends in setProgress choosing between a full-screen spinner and a list-end
 * spinner row. Scrolling to the last item calls the onScrolledToEnd hook. The host activity must
 * implement LibraryFragmentCallback.
 */
package com.evsanex.fragments.library;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.fragments.library.adapter.ProgressDataSource;
import com.evsanex.fragments.library.adapter.RecyclerViewGestureTouchListener;
import com.tonicartos.superslim.LayoutManager;

public abstract class BaseLibraryFragment extends ToolbarFragment {

    public static final String LOG_TAG = "BaseLibraryFragment";

    protected RecyclerView recyclerView;

    protected LibraryFragmentCallback libraryCallback;

    protected LibraryAdapter adapter;
    private ProgressDataSource progressDataSource;

    private View progressContainer;


    private boolean linearLayout;
    private boolean slimLayout;

    /**
     * Fires onScrolledToEnd when the last item is visible: with 20 items, when position 19 shows.
     * It can fire on every scroll event while the end is shown, so subclasses check for a request
     * in flight.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (linearLayout) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) lm;
                // With no children laid out, the end check is skipped.
                if (linearLayoutManager.getChildCount() > 0) {
                    int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                    if (lastVisibleItemPosition == (linearLayoutManager.getItemCount() - 1)) {
                        onScrolledToEnd();
                    }
                }
            } else if (slimLayout) {
                LayoutManager slimLayoutManager = (LayoutManager) lm;
                if (slimLayoutManager.getChildCount() > 0) {
                    int lastVisibleItemPosition = slimLayoutManager.findLastVisibleItemPosition();
                    if (lastVisibleItemPosition == (slimLayoutManager.getItemCount() - 1)) {
                        onScrolledToEnd();
                    }
                }
            }


        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof LibraryFragmentCallback)) {
            throw new ClassCastException("Activity " + activity.getClass().getName() + " must implements "
                    + LibraryFragmentCallback.class.getName());
        }
        libraryCallback = (LibraryFragmentCallback) activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: subclass sources come first, then the progress source is added last so
        // its row sits at the end, and restoreState runs once the sources exist.
        adapter = new LibraryAdapter(getActivity());
        configureDataSources(adapter);
        progressDataSource = new ProgressDataSource(getActivity());
        adapter.addDataSource(progressDataSource);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_library, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = findViewById(R.id.libraryRecyclerView);

        // Looked up before checkProgress, because setProgress sets its visibility.
        progressContainer = findViewById(R.id.initialProgressBar);
        checkProgress();
        recyclerView.setLayoutManager(createLayoutManager());
        // Runs after setLayoutManager, since it reads the manager back to choose the cast used by
        // the scroll listener.
        determineLayoutManagerType();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        // Runs once the adapter is set, so items and progress rows from the request have a view to
        // go to.
        runRequestIfNeeded();
        recyclerView.addOnItemTouchListener(new RecyclerViewGestureTouchListener(
                getActivity(), recyclerView, adapter));
    }

    /**
     * Defaults to the superslim LayoutManager; subclasses may return a LinearLayoutManager
     * instead.
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LayoutManager(getActivity());
    }

    /**
     * With any other manager type both flags keep their values, which start false, so
     * onScrolledToEnd is never called.
     */
    private void determineLayoutManagerType() {
        final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            linearLayout = true;
            slimLayout = false;
        } else if (lm instanceof LayoutManager) {
            linearLayout = false;
            slimLayout = true;
        }
    }

    /**
     * The container spinner wins over the row spinner: (true, x) shows only the container, (false,
     * true) only the list-end row, and (false, false) hides both.
     */
    protected void setProgress(boolean containerProgress, boolean fullProgress) {
        if (containerProgress || fullProgress) {
            if (containerProgress) {
                progressContainer.setVisibility(View.VISIBLE);
                progressDataSource.setShow(false);
            } else {
                progressContainer.setVisibility(View.GONE);
                progressDataSource.setShow(true);
            }
        } else {
            progressContainer.setVisibility(View.GONE);
            progressDataSource.setShow(false);
        }

    }

    /**
     * No-op hook; subclasses override it to load the next page.
     */
    protected void onScrolledToEnd() {

    }

    protected abstract void checkProgress();

    protected void restoreState(Bundle state) {
    }

    protected abstract void runRequestIfNeeded();

    protected abstract void configureDataSources(LibraryAdapter adapter);

}
