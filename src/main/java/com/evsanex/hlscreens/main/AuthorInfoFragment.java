/*
 * Shows an author's photo, full name and life years, plus a button that hands the author's wiki
 * link to an app able to view it. The author arrives through fragment arguments set by the Builder
 * and survives recreation through saved state. It can be replaced later with updateAuthor, which
 * redraws the screen. The wiki button lives in the toolbar when there is one and in the layout
 * otherwise; it is cleared when the author has no wiki link.
 */
package com.evsanex.hlscreens.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.fragments.ToolbarFragment;
import com.squareup.picasso.Picasso;

public class AuthorInfoFragment extends ToolbarFragment {

  /**
   * Key of the author in the arguments and in the saved state.
   */
  private static final String AUTHOR = "author";

  private Author author;

  private ImageView authorIcon;

  private TextView name;
  private TextView years;

  public static AuthorInfoFragment newInstance(Author author) {
    return new AuthorInfoFragment.Builder(author).withBack().build();
  }

  public AuthorInfoFragment() {
  }

  /**
   * Reads the author field at click time, so it always uses the current author. It is attached
   * only when that author has a non-empty wiki link.
   */
  private View.OnClickListener wikiButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(author.getWiki()));
      Bundle bundle = new Bundle();
      bundle.putBoolean("new_window", true);
      intent.putExtras(bundle);
      startActivity(intent);
    }
  };

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      author = getArguments().getParcelable(AUTHOR);
    }
    // Saved state is read after the arguments, so on recreation it wins over the author originally
    // passed in.
    if (savedInstanceState != null) {
      author = savedInstanceState.getParcelable(AUTHOR);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (author != null) {
      outState.putParcelable(AUTHOR, author);
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_author, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    authorIcon = findViewById(R.id.authorIcon);

    name = findViewById(R.id.authorName);
    years = findViewById(R.id.years);

    setTitle(getString(R.string.hl_author_screen_title));
    if (getToolbar() != null) {
      // Installs the toolbar's wiki icon with a no-op action for now; updateUi just below replaces
      // or clears that action.
      getToolbar().setRightButtonAction(new View.OnClickListener() {
        @Override public void onClick(View v) {

        }
      }, R.drawable.button_hl_author_wiki_drawable);
    }

    updateUi();
  }

  private void updateUi() {

    if (author != null) {
      // Clearing the image first keeps the previous author's photo from showing while the new one
      // loads.
      authorIcon.setImageBitmap(null);
      Picasso.get().load(author.getPhoto()).into(authorIcon);

      name.setText(author.getFullName());
      // Years are joined with a hyphen, e.g. 1828 and 1910 give "1828-1910".
      years.setText(author.getYearBorn() + "-" + author.getYearDead());

      if (author != null && !TextUtils.isEmpty(author.getWiki())) {
        setWikiButton(wikiButtonClickListener);
      } else {
        setWikiButton(null);
      }
    } else {
      authorIcon.setImageBitmap(null);
      name.setText("");
      years.setText("");
      setWikiButton(null);
    }
  }

  public void updateAuthor(Author author) {
    this.author = author;
    updateUi();
  }

  private void setWikiButton(View.OnClickListener clickListener) {
    if (getToolbar() != null) {
      // With a toolbar present, the in-layout wiki view is hidden so that only the toolbar button
      // shows.
      findViewById(R.id.wiki).setVisibility(View.GONE);
      getToolbar().setRightButtonAction(clickListener, R.drawable.button_hl_author_wiki_drawable);
    } else {
      View wiki = findViewById(R.id.wiki);
      // Without a toolbar, an unused button becomes INVISIBLE rather than GONE, so it keeps its
      // place in the layout.
      wiki.setVisibility(clickListener == null ? View.INVISIBLE : View.VISIBLE);
      wiki.setOnClickListener(clickListener);
    }
  }

  public static class Builder extends ToolbarFragment.Builder<AuthorInfoFragment> {

    private final Author author;

    public Builder(Author author) {
      this.author = author;
    }

    /**
     * Stores the author under the same key that onCreate reads back.
     */
    @Override protected void setupArgs(Bundle args) {
      super.setupArgs(args);

      args.putParcelable(AUTHOR, author);
    }

    @Override protected AuthorInfoFragment createFragment() {
      return new AuthorInfoFragment();
    }
  }
}
