/*
 * Single-row data source for a download-all button placed among the library adapter's sources. Its
 * item count is 1 or 0 depending on the show flag, which show and hide toggle before telling the
 * adapter to refresh. The bound row sends clicks to this object, which logs them and forwards them
 * to the Callback when one is set.
 */
package com.evsanex.hlscreens.main.common;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.fragments.library.adapter.BaseViewHolder;
import com.evsanex.fragments.library.adapter.DataSource;

public class DownloadAllDataSource extends DataSource<Void, DownloadAllDataSource.DownloadAllViewHolder> implements
    View.OnClickListener {

    private static final String LOG_TAG = DownloadAllDataSource.class.getSimpleName();
    /**
     * Starts false, so the row is absent until show is called.
     */
    private boolean show;
    private Callback onClickListener;

    public DownloadAllDataSource(Context context) {
        super(context);
    }

    public void setOnClickListener(Callback listener) {
        onClickListener = listener;
    }

    @Override
    public DownloadAllViewHolder onCreateViewHolder(ViewGroup parent) {
        final View view = inflater.inflate(R.layout.list_item_evsanex_download_all, parent, false);
        return new DownloadAllViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DownloadAllViewHolder holder, int position) {
        // The row holds no data, so binding only wires its click to this source.
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return show ? 1 : 0;
    }

    @Override
    public void onClick(View view) {
        Log.d(LOG_TAG, "download all in list");
        if (onClickListener != null) {
            onClickListener.onDownloadAllClicked();
        }
    }

    public boolean isVisible() {
        return show;
    }

    @Override
    public boolean isHeader() {
        // Reported as a header, unlike the books source.
        return true;
    }

    public void hide() {
        show = false;
        notifyDataSetChanged();
    }

    public void show() {
        show = true;
        notifyDataSetChanged();
    }

    public interface Callback {
        void onDownloadAllClicked();
    }

    public static class DownloadAllViewHolder extends BaseViewHolder<Void> {

        public DownloadAllViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onViewRecycled() {
        }
    }
}
