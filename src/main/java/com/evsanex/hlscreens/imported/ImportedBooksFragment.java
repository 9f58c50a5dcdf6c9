/*
 * Shows the imported books as a scrolling list, with a placeholder view when there are none, and
 * opens a tapped book in the reading screen. The list is reloaded from ImportedBooksManager on
 * every resume. That reload also drops entries whose files no longer exist, so changes made while
 * the screen was hidden appear on return. Two factory methods choose whether the toolbar gets a
 * menu or a back button.
 */
package com.evsanex.hlscreens.imported;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.hlscreens.reading.ReadingActivity;

import java.io.File;
import java.util.List;

public class ImportedBooksFragment extends ToolbarFragment {

  private final ImportedBooksManager booksManager = new ImportedBooksManager();

  private BooksAdapter adapter;
  private View emptyView;
  private RecyclerView recyclerView;

  public static ImportedBooksFragment withMenu() {
    return new ImportedBooksFragment.Builder().withMenu().build();
  }

  public static ImportedBooksFragment withBack() {
    return new ImportedBooksFragment.Builder().withBack().build();
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_imported_books, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Consuming every touch on the root view keeps touches from reaching views that lie behind
    // this fragment.
    getView().setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    recyclerView = findViewById(R.id.recyclerView);
    emptyView = findViewById(R.id.emptyView);

    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    adapter = new BooksAdapter(getContext());
    recyclerView.setAdapter(adapter);

    adapter.setOnBookClickListener(new OnBookClickListener());

    setTitle(getString(R.string.my_files_section));
  }

  @Override public void onResume() {
    super.onResume();
    List<ImportedBook> books = booksManager.importedBooks();
    adapter.setBooks(books);
    // The placeholder follows the freshly loaded list: it is visible for zero books and gone
    // otherwise.
    emptyView.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
  }

  private class OnBookClickListener implements BookViewHolder.Callback {
    @Override public void onBookClicked(ImportedBook book) {

      // Logs one analytics event for each book opened, before the reader starts.
      HLApplication.getTracker().send(new HitBuilders.EventBuilder()
          .setCategory("UI")
          .setAction("HL_My_File_Open")
          .build());

      File file = new File(book.getFile());
      startActivity(ReadingActivity.createIntent(getContext(), file));
    }
  }

  public static class Builder extends ToolbarFragment.Builder<ImportedBooksFragment> {

    /**
     * Supplies the bare instance that the inherited builder then configures.
     */
    @Override protected ImportedBooksFragment createFragment() {
      return new ImportedBooksFragment();
    }
  }
}
