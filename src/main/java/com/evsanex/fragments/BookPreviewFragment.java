/*
 * Shows a text excerpt file in a paged BookView and remembers the reading position for each file.
 * onCreate starts a background read of the file, which is either a zip archive or plain text. The
 * instance is retained, so the task and the loaded text outlive view recreation. The text appears
 * only when both the view and the data exist: either onViewCreated finds the data already loaded,
 * or onPostExecute finds the view already built. Each page change stores the current location
 * under the file path, and setText restores it.
 */
package com.evsanex.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.bookview.BookView;
import com.evsanex.bookview.BookViewDelegate;
import com.evsanex.bookview.txt.TxtBookViewDelegate;
import com.evsanex.settings.SettingsManager;
import com.evsanex.utils.IoUtils;
import com.evsanex.utils.Utils;

import java.io.File;

public class BookPreviewFragment extends ToolbarFragment {

    private static final String FILE_PATH = "filePath";
    public static final String LOG_TAG = "BookPreviewFragment";
    private BookView bookView;

    private String filePath;
    private String data;

    private static final int[] BACKGROUNDS = {
            R.drawable.hl_reading_background_1,
            R.drawable.hl_reading_background_2,
            R.drawable.hl_reading_background_3,
            R.drawable.hl_reading_background_4,
    };

    private View progressView;

    private FragmentLoadTask task;
    private SharedPreferences preferences;

    /**
     * The path travels through the fragment arguments, so it survives recreation of the fragment.
     */
    public static BookPreviewFragment newInstance(String filePath) {
        return new BookPreviewFragment.Builder(filePath).withBack().build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Positions are stored in a private preferences file, one entry per file path.
        preferences = getActivity().getSharedPreferences("fragment", Context.MODE_PRIVATE);
        // Together with the null check below, retaining the instance keeps a recreated view from
        // starting a second load.
        setRetainInstance(true);
        filePath = getArguments().getString(FILE_PATH);
        if (task == null) {
            task = new FragmentLoadTask();
            task.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SettingsManager settingsManager = new SettingsManager(getContext(), null);

        if (settingsManager.isNightMode()) {
            findViewById(R.id.previewContainer).setBackgroundResource(R.drawable.hl_reading_background_night);
        } else {
            // The stored background index is used directly as an array index, so it must lie
            // between 0 and 3.
            findViewById(R.id.previewContainer).setBackgroundResource(BACKGROUNDS[settingsManager.getBackgroundResourceIndex()]);
        }

        bookView = findViewById(R.id.previewBookView);
        progressView = findViewById(R.id.progressView);
        // If loading already finished, show the text after layout. Otherwise the progress view
        // stays until onPostExecute.
        if (data != null) {
            bookView.post(this::setText);
        } else {
            bookView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        }

        bookView.setBookViewListener(new BookView.BookViewListener() {
            @Override
            public void onTapNonPagingArea() {
            }

            @Override
            public void onPageChanged(BookViewDelegate delegate) {
                // Saves the location after every page change, so leaving the screen at any time
                // keeps the last page.
                preferences.edit().putInt(filePath, delegate.getCurrentLocation()).apply();
            }
        });

        setTitle(getString(R.string.book));
    }

    private void setText() {
        progressView.setVisibility(View.INVISIBLE);
        bookView.setVisibility(View.VISIBLE);

        TxtBookViewDelegate viewDelegate = new TxtBookViewDelegate(bookView, data, new SettingsManager(getContext(), null));
        bookView.setBookViewDelegate(viewDelegate);
        // A file opened for the first time starts at location 0.
        viewDelegate.goToLocation(preferences.getInt(filePath, 0));
    }

    private class FragmentLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Paths ending in ".zip" are read through the zip reader, and anything else as a plain
            // file.
            if (filePath.endsWith(".zip")) {
                return IoUtils.readTextFromZip(new File(filePath), null);
            } else {
                return Utils.readFile(filePath);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            data = s;
            // The view may not exist yet. In that case onViewCreated calls setText once data is
            // set. Pages are drawn at the view's size, so setText runs after the view's layout.
            if (bookView != null) {
                bookView.post(BookPreviewFragment.this::setText);
            }
        }
    }

    public static class Builder extends ToolbarFragment.Builder<BookPreviewFragment> {

        private final String filePath;

        /**
         * The path is put into the arguments under FILE_PATH and read back in onCreate.
         */
        public Builder(String filePath) {
            this.filePath = filePath;
        }

        @Override
        protected void setupArgs(Bundle args) {
            super.setupArgs(args);
            args.putString(FILE_PATH, filePath);
        }

        @Override
        protected BookPreviewFragment createFragment() {
            return new BookPreviewFragment();
        }
    }
}
