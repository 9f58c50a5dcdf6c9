/*
 * Row view holder for one language. bind fills in the name and, when the row is the selected one,
 * switches the text color and shows the left and right selection markers. A tap anywhere on the
 * row reports the bound language to the Callback given at construction.
 */
package com.evsanex.hlscreens.main.languagechooser;

import android.view.View;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.fragments.library.adapter.BaseViewHolder;

public class LanguageViewHolder extends BaseViewHolder<Language> implements View.OnClickListener {

    private final TextView langName;

    private final View selectedLeft;

    private final View selectedRight;

    private final Callback callback;


    public LanguageViewHolder(View itemView, final Callback callback) {
        super(itemView);
        this.callback = callback;

        langName = itemView.findViewById(R.id.languageName);
        selectedLeft = itemView.findViewById(R.id.selectedLabelLeft);
        selectedRight = itemView.findViewById(R.id.selectedLabelRight);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onViewRecycled() {
    }

    @Override
    public void bind(Language item) {
        // The base-class bind has no selection state, so it always draws the row as unselected.
        bind(item, false);
    }

    public void bind(Language item, boolean selected) {
        super.bind(item);
        langName.setText(item.getName());
        langName.setTextColor(itemView.getResources().getColor(selected ? R.color.hl_lang_list_item_selected_text_color : R.color.hl_lang_list_item_text_color));

        selectedLeft.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        selectedRight.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(final View v) {
        // item is inherited from BaseViewHolder and is filled in by super.bind in the two-argument
        // bind.
        callback.onLangClick(item);
    }

    public interface Callback {
        void onLangClick(Language item);
    }
}
