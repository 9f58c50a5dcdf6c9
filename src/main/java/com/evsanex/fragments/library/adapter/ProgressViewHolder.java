/*
 * Holds a static loading row that has no views to bind and nothing to reset on recycling.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;

public class ProgressViewHolder extends BaseViewHolder<Void> {
    public ProgressViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onViewRecycled() {
        // do nothing
    }
}
