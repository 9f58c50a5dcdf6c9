/*
 * Data source feeding language rows to the shared library adapter while tracking which language is
 * selected. Every holder it creates reports clicks to one internal callback. That callback records
 * the tapped language as selected, forwards it to the outside listener if one is set, and calls
 * notifyDataSetChanged so all rows are rebound with the new highlight.
 */
package com.evsanex.hlscreens.main.languagechooser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.fragments.library.adapter.DataSource;

public class LanguagesDataSource extends DataSource<Language, LanguageViewHolder> {

    private final LanguageViewHolder.Callback internalCallback = new LanguageViewHolder.Callback() {
        @Override
        public void onLangClick(Language item) {
            lastSelected = item;
            if (languageClickListener != null) {
                languageClickListener.onLangClick(item);
            }
            // Rebinding everything clears the marker on the previously selected row as well as
            // drawing it on the new one.
            notifyDataSetChanged();
        }
    };

    private Language lastSelected;

    private LanguageViewHolder.Callback languageClickListener;

    public LanguagesDataSource(final Context context) {
        super(context);
    }


    public void setLanguageClickListener(final LanguageViewHolder.Callback languageClickListener) {
        this.languageClickListener = languageClickListener;
    }

    public void setLastSelected(final Language lastSelected) {
        this.lastSelected = lastSelected;
    }

    public boolean isHeader() {
        return false;
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(final ViewGroup parent) {
        View v = inflater.inflate(R.layout.list_item_language, parent, false);
        return new LanguageViewHolder(v, internalCallback);
    }

    @Override
    public void onBindViewHolder(final LanguageViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        Language currentLanguage = getItem(position);
        // Selection is compared by reference, so lastSelected must be the very Language instance
        // added to the list; an equal but distinct object highlights no row.
        holder.bind(currentLanguage, currentLanguage == lastSelected);
    }
}
