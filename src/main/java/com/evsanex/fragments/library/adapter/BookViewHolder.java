/*
 * Holds one book row: its text, cover, price and state views, plus the row and delete-button click
 * handlers. Both handlers report the holder's current item through the callback, so a rebound
 * holder reports its new book without new listeners.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.fragments.SingleClickOnClickListener;

public class BookViewHolder extends BaseViewHolder<FullBookInfo> {
    final TextView title, author;
    final ImageView iconView;
    final TextView priceLabel;
    final ImageView marker;
    final ImageView arrow;
    final ImageView cloud;
    final View deleteButton;
    final OnClickListener callback;
    private SingleClickOnClickListener clickListener = new SingleClickOnClickListener() {
        @Override
        protected void handleClick(View v) {
            // item is read when the click happens, not when the listener is created.
            callback.onItemClick(item);
        }
    };

    public BookViewHolder(View v, OnClickListener callback) {
        super(v);
        // The listener field is already initialised here, although callback is assigned only after
        // this line.
        v.setOnClickListener(clickListener);
        this.callback = callback;
        title = v.findViewById(R.id.bookTitle);
        author = v.findViewById(R.id.bookAuthor);
        iconView = v.findViewById(R.id.bookIcon);
        priceLabel = v.findViewById(R.id.priceLabel);
        marker = v.findViewById(R.id.markerImageView);
        arrow = v.findViewById(R.id.arrow);
        cloud = v.findViewById(R.id.cloud);
        deleteButton = v.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new SingleClickOnClickListener() {
            @Override
            protected void handleClick(View v) {
                callback.onDeleteClicked(item);
            }
        });
    }

    @Override
    public void onViewRecycled() {
        // Clearing the bitmap keeps a reused row from showing the previous book's cover until the
        // new image loads.
        iconView.setImageBitmap(null);
    }

    public interface OnClickListener {
        void onItemClick(FullBookInfo book);

        void onDeleteClicked(FullBookInfo book);
    }
}
