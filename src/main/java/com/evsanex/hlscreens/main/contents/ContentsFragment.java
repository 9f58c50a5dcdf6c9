/*
 * Screen with two switchable tabs, the book's table of contents and its saved bookmarks, each in
 * its own RecyclerView. The Builder stores the book, the file name and the bookmarks flag as
 * arguments, and onCreate reads them back. onViewCreated wires the adapters to listeners that pass
 * chapter and bookmark taps to the host activity's Callback. The chosen tab lives in viewType, is
 * saved across recreation and is shown by applyViewType. Removing a bookmark deletes it through
 * BookDbManager and then redraws the list.
 */
package com.evsanex.hlscreens.main.contents;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.EpubTocChapter;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.hlscreens.BookDbManager;

public class ContentsFragment extends ToolbarFragment {

  /**
   * Argument and saved-state keys; Builder.setupArgs writes them and onCreate and
   * onSaveInstanceState use them.
   */
  public static final String BOOK = "book";
  public static final String FILE_NAME = "fileName";
  public static final String VIEW_TYPE = "viewType";
  private static final String DISABLE_BOOKMARKS = "disableBookmarks";
  private Button contentsButton;
  private Button bookmarksButton;
  private View contentsFrame;
  private View bookmarksFrame;
  private RecyclerView contentsRecyclerView;
  private RecyclerView bookmarksRecyclerView;
  private Callback callback;
  private BookmarksAdapter bookmarksAdapter;
  private String fileName;
  private Book book;
  /**
   * Contents unless onCreate restores a saved value.
   */
  private ViewType viewType = ViewType.Contents;
  private final BookDbManager dbManager = new BookDbManager();
  private boolean disableBookmarks;
  private TextView authorName, bookTitle;
  /**
   * These listeners call callback without a null check and rely on onAttach having set it.
   */
  private ContentsViewHolder.Callback contentsItemClickListener =
      new ContentsViewHolder.Callback() {
        @Override
        public void onChapterClicked(String chapterName) {
          callback.goToChapter(chapterName);
        }

        @Override
        public void onChapterClicked(EpubTocChapter epubTocChapter) {
          callback.goToChapter(epubTocChapter);
        }
      };
  private BookmarkViewHolder.Callback bookmarksItemClickListener =
      new BookmarkViewHolder.Callback() {
        @Override
        public void onBookmarkClicked(Bookmark bookmark) {
          callback.goToBookmark(bookmark);
        }

        @Override
        public void onRemoveBookmark(Bookmark bookmark) {
          // Deletes the bookmark in the database, then makes the adapter rebind every row from the
          // list object it was given in onViewCreated.
          dbManager.removeBookmark(bookmark);
          bookmarksAdapter.notifyDataSetChanged();
        }
      };

  public static ContentsFragment newInstance(Book book, String fileName,
      boolean disableBookmarks) {
    // Goes through the Builder so the arguments that onCreate expects are always present.
    return new Builder(book, fileName, disableBookmarks).withBack().build();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement Callback, or this cast throws ClassCastException on attach.
    callback = (Callback) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments is non-null only when the fragment was made by the Builder or newInstance.
    book = getArguments().getParcelable(BOOK);
    fileName = getArguments().getString(FILE_NAME);
    disableBookmarks = getArguments().getBoolean(DISABLE_BOOKMARKS);
    if (savedInstanceState != null) {
      // Reverses onSaveInstanceState, which stores the enum constant's name; valueOf turns that
      // name back into the constant.
      viewType = ViewType.valueOf(savedInstanceState.getString(VIEW_TYPE));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(VIEW_TYPE, viewType.name());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_evsanex_contents, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Returning true consumes every touch on the root view, so touches on empty parts of this
    // screen go no further.
    getView().setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    contentsButton = findViewById(R.id.contents);
    bookmarksButton = findViewById(R.id.bookmarks);
    contentsFrame = findViewById(R.id.contentsFrame);
    bookmarksFrame = findViewById(R.id.bookmarksFrame);
    contentsRecyclerView = findViewById(R.id.contentsRecyclerView);
    bookmarksRecyclerView = findViewById(R.id.bookmarksRecyclerView);

    // Hides contentsButton's parent view with GONE, so it takes no space in the layout.
    if (disableBookmarks) {
      ((View) contentsButton.getParent()).setVisibility(View.GONE);
    }

    authorName = findViewById(R.id.authorName);
    bookTitle = findViewById(R.id.bookTitle);

    contentsButton.setOnClickListener(new ViewTypeButtonListener(ViewType.Contents));
    bookmarksButton.setOnClickListener(new ViewTypeButtonListener(ViewType.Bookmarks));

    // authorName may be absent from the layout; in that case both labels are skipped, and
    // bookTitle is assumed present whenever authorName is.
    if (authorName != null) {
      authorName.setText(book.getAuthor().getName());
      bookTitle.setText(book.getName());
    }

    ContentsAdapter adapter = new ContentsAdapter(getContext(), book.getTableOfContents());
    adapter.setCallback(contentsItemClickListener);
    contentsRecyclerView.setAdapter(adapter);
    contentsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    // Bookmarks for this fileName are fetched once, each time the view is created.
    bookmarksAdapter =
        new BookmarksAdapter(getContext(), dbManager.getAllBookmarks(fileName));
    bookmarksAdapter.setCallback(bookmarksItemClickListener);
    bookmarksRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    bookmarksRecyclerView.setAdapter(bookmarksAdapter);

    // Runs last because it needs the frames and buttons found above, and it shows the default or
    // restored tab.
    applyViewType();
  }

  private void applyViewType() {
    // INVISIBLE hides the other frame but still keeps it in the layout.
    contentsFrame.setVisibility(viewType == ViewType.Contents ? View.VISIBLE : View.INVISIBLE);
    bookmarksFrame.setVisibility(viewType == ViewType.Bookmarks ? View.VISIBLE : View.INVISIBLE);

    // The left and right drawables give the two tabs pressed or unchecked backgrounds, and only
    // the active tab gets the pressed one.
    contentsButton.setBackgroundResource(viewType == ViewType.Contents ? R.drawable.menu_set_left_press : R.drawable.button_menu_left_unchecked);
    bookmarksButton.setBackgroundResource(viewType == ViewType.Bookmarks ? R.drawable.menu_set_right_press : R.drawable.button_menu_right_unchecked);

    contentsButton.setTextColor(getResources().getColor(viewType == ViewType.Contents ? R.color.hl_search_button_selected_text_color : R.color.hl_search_button_unselected_text_color));
    bookmarksButton.setTextColor(getResources().getColor(viewType == ViewType.Bookmarks ? R.color.hl_search_button_selected_text_color : R.color.hl_search_button_unselected_text_color));
  }

  public interface Callback {

    void goToChapter(String url);

    void goToChapter(EpubTocChapter epubTocChapter);

    void goToBookmark(Bookmark bookmark);
  }

  private enum ViewType {
    Contents,
    Bookmarks
  }

  private class ViewTypeButtonListener implements View.OnClickListener {

    private final ViewType type;

    private ViewTypeButtonListener(ViewType type) {
      this.type = type;
    }

    @Override
    public void onClick(View v) {
      // Tapping the tab that is already chosen just reapplies the same state.
      viewType = type;
      applyViewType();
    }
  }

  public static class Builder extends ToolbarFragment.Builder<ContentsFragment> {

    private final Book book;
    private final String fileName;
    private final boolean disableBookmarks;

    public Builder(Book book, String fileName, boolean disableBookmarks) {
      this.book = book;
      this.fileName = fileName;
      this.disableBookmarks = disableBookmarks;
    }

    @Override
    protected void setupArgs(Bundle args) {
      super.setupArgs(args);
      // Uses the keys that onCreate reads back.
      args.putParcelable(BOOK, book);
      args.putString(ContentsFragment.FILE_NAME, fileName);
      args.putBoolean(ContentsFragment.DISABLE_BOOKMARKS, disableBookmarks);
    }

    @Override
    protected ContentsFragment createFragment() {
      return new ContentsFragment();
    }
  }
}
