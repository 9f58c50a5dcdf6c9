/*
 * Toolbar screen listing the books returned by BookDbManager.getFavoritesBook in a one-column
 * RecyclerView. onViewCreated builds the layout manager, adapter and a BooksDataSource, and
 * onResume then clears and refills that data source every time the screen comes back, swapping
 * between the list and an empty placeholder. Tapping a book opens it through the host activity's
 * callback when it is already downloaded. Otherwise it queues a priority download once storage
 * write permission is held, and refusing that permission finishes the activity.
 */
package com.evsanex.hlscreens.main.favorites;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.fragments.library.adapter.RecyclerViewGestureTouchListener;
import com.evsanex.hlscreens.BookDbManager;
import com.evsanex.hlscreens.main.common.BookViewHolder;
import com.evsanex.hlscreens.main.common.BooksDataSource;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;
import com.tonicartos.superslim.LayoutManager;

import java.util.List;

public class FavoritesFragment extends ToolbarFragment {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the storage answer.
     */
    private static final int PERMISSION_STORAGE_REQUEST = 1221;

    private RecyclerView recyclerView;

    private LibraryAdapter adapter;

    private View emptyView;

    private LayoutManager layoutManager;

    private BooksDataSource booksDataSource;

    private HLBaseBooksFragment.Callback callback;

    private BookDbManager favoritesManager = new BookDbManager();


    public static FavoritesFragment withBack() {
        return new Builder().withBack().build();
    }

    public static FavoritesFragment withMenu() {
        return new Builder().withMenu().build();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement HLBaseBooksFragment.Callback fails here with a
        // ClassCastException.
        callback = (HLBaseBooksFragment.Callback) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_favorites, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing first stops the list from growing duplicate rows on each resume;
        // booksDataSource already exists because onViewCreated runs before onResume.
        booksDataSource.clear();
        List<Book> books = favoritesManager.getFavoritesBook();
        booksDataSource.addItems(books);

        // INVISIBLE rather than GONE keeps both views' layout space, so only one of the two is
        // shown at a time.
        recyclerView.setVisibility(books.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        emptyView.setVisibility(books.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning true consumes every touch reaching the root view, so taps on empty areas do
        // not reach views behind this fragment.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);

        layoutManager = new LayoutManager(getActivity());

        adapter = new LibraryAdapter(getContext());
        adapter.setColumns(1);

        booksDataSource = new BooksDataSource(getContext());
        adapter.addDataSource(booksDataSource);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerViewGestureTouchListener(getActivity(), recyclerView, adapter));

        booksDataSource.setCallback(new BookViewHolder.Callback() {
            @Override
            public void onBookClicked(final Book item, final DownloadModule downloadModule) {
                // Downloaded books open at once; for the rest a download is queued only when the
                // module reports a positive total size and permission is held.
                if (downloadModule.isDownloaded()) {
                    callback.openBook(item, downloadModule);
                } else if (downloadModule.getTotalSize() > 0 && isStoragePermissionGranted()) {
                    HLApplication.get().getDownloadServiceHelper().addPriorityDownload(downloadModule);
                }
            }
        });

        setTitle(getString(R.string.hl_favorites_title));
    }


    /**
     * Below Android M the permission is granted at install time and true is returned. From M on, a
     * missing permission triggers an asynchronous request and false is returned immediately; the
     * answer arrives later in onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        final String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                requestPermissions(PERMISSIONS_STORAGE, PERMISSION_STORAGE_REQUEST);
            }
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_STORAGE_REQUEST) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                getActivity().finish();
            }
        }
    }


    public static class Builder extends ToolbarFragment.Builder<FavoritesFragment> {

        @Override
        protected FavoritesFragment createFragment() {
            return new FavoritesFragment();
        }
    }
}
