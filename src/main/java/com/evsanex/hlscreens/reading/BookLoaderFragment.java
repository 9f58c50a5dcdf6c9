package com.evsanex.hlscreens.reading;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.io.File;

/**
 * Headless retained fragment that keeps the BookLoader, and so the loaded book, across
 * configuration changes of ReadingActivity.
 */
public class BookLoaderFragment extends Fragment {

  private static final String TAG = "bookLoaderFragment";
  private static final String PATH = "path";
  private static final String HAS_BOOK = "hasBook";

  private BookLoader bookManager;

  /**
   * Returns the fragment already in the manager, or adds a new one for the file.
   */
  public static BookLoaderFragment get(FragmentManager fragmentManager, File bookFile,
      boolean hasBook) {
    BookLoaderFragment fragment = (BookLoaderFragment) fragmentManager.findFragmentByTag(TAG);
    if (fragment == null) {
      fragment = new BookLoaderFragment();
      Bundle args = new Bundle();
      args.putString(PATH, bookFile.getAbsolutePath());
      args.putBoolean(HAS_BOOK, hasBook);
      fragment.setArguments(args);
      fragmentManager.beginTransaction().add(fragment, TAG).commit();
    }
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  /**
   * Built from the arguments on first use, so a fragment restored after the process was killed
   * loads its book again.
   */
  public BookLoader getBookManager() {
    if (bookManager == null) {
      bookManager = new BookLoader(new File(getArguments().getString(PATH)),
          getArguments().getBoolean(HAS_BOOK));
    }
    return bookManager;
  }

  /**
   * The listener belongs to the activity being left; the next one sets its own.
   */
  @Override public void onDetach() {
    super.onDetach();
    if (bookManager != null) {
      bookManager.setTextStateListener(null);
    }
  }
}
