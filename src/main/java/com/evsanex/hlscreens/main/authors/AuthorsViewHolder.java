/*
 * Binds one author row: the short name, a photo loaded with Picasso, a selection marker, and bold
 * text for selected or featured authors. A click anywhere on the row reports the bound author to
 * the callback. The row's bottom margin can be switched between an extra resource dimension and
 * zero.
 */
package com.evsanex.hlscreens.main.authors;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.fragments.library.adapter.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class AuthorsViewHolder extends BaseViewHolder<Author> implements View.OnClickListener {
    private final int additionalHeight;
    private final View content;
    private final TextView title;
    private final ImageView authorIcon;
    private final View selectedLabel;
    private final Callback callback;

    public AuthorsViewHolder(final View itemView, Callback callback) {
        super(itemView);
        this.callback = callback;
        title = itemView.findViewById(R.id.authorName);
        authorIcon = itemView.findViewById(R.id.authorIcon);
        selectedLabel = itemView.findViewById(R.id.selectedLabel);
        content = itemView.findViewById(R.id.listItemContent);
        // Resolved once per holder, in pixels, and reused by applyAdditionalHeight.
        additionalHeight = itemView.getResources().getDimensionPixelOffset(R.dimen.hl_authors_list_item_additional_height);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(Author author) {
        super.bind(author);
        bind(author, false);
    }

    /**
     * Selection only changes the bold style and the label. The label uses INVISIBLE rather than
     * GONE, so it keeps its space and the row layout stays the same.
     */
    public void bind(Author author, boolean selected) {
        super.bind(author);
        title.setText(author.getShortName());
        title.setTypeface(null, selected || author.isFeatured() ? Typeface.BOLD : Typeface.NORMAL);
        Picasso.get().load(author.getPhoto()).into(authorIcon);
        selectedLabel.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Both height methods only change the content view's bottom margin. The cast requires its
     * parent to give it margin layout params.
     */
    void applyAdditionalHeight() {
        ((ViewGroup.MarginLayoutParams)content.getLayoutParams()).bottomMargin = additionalHeight;
    }

    void applyNormalHeight() {
        ((ViewGroup.MarginLayoutParams)content.getLayoutParams()).bottomMargin = 0;
    }

    @Override
    public void onViewRecycled() {
        // A recycled row is reset to a placeholder drawable, so it does not keep the previous
        // author's photo until the next load completes.
        authorIcon.setImageResource(R.drawable.win_element_photset);
    }

    @Override
    public void onClick(View v) {
        // Reports the item field held by the base holder for the latest bind.
        callback.onAuthorClicked(item);
    }

    public interface Callback {
        void onAuthorClicked(Author author);
    }
}
