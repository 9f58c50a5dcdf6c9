/*
 * Controller for a screen's top bar, which has a left button, a title and an optional right
 * button. Each button takes a background drawable, and the text on it is looked up from that
 * drawable in WORDS, so every drawable passed in needs an entry there. The title and right button
 * may be absent from the layout and are then skipped. The bar and the left button are used without
 * a check.
 */
package com.evsanex.view;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.evsanex.R;

public class Toolbar {

    /** The word on a button for each shape the app hands it. */
    private static final SparseIntArray WORDS = new SparseIntArray();

    static {
        // Keys are drawable ids and values are string ids. SparseIntArray.get returns 0 for a
        // drawable not listed here.
        WORDS.put(R.drawable.button_back_drawable, R.string.button_back);
        WORDS.put(R.drawable.button_menu_drawable, R.string.button_menu);
        WORDS.put(R.drawable.button_home_drawable, R.string.button_home);
        WORDS.put(R.drawable.button_hl_ok, R.string.hl_ok);
        WORDS.put(R.drawable.button_hl_author_info_drawable, R.string.info);
        WORDS.put(R.drawable.button_hl_author_wiki_drawable, R.string.button_wiki);
    }

    private final View toolbarView;
    private final TextView button;
    private final TextView title;
    private final TextView rightButton;

    public Toolbar(View root) {
        this.toolbarView = root.findViewById(R.id.topBar);
        button = root.findViewById(R.id.topBarButton);
        title = root.findViewById(R.id.topBarTitle);
        rightButton = root.findViewById(R.id.toolbarRightButton);
    }

    public void setTitle(String titleText) {
        if (title != null) {
            // The title is made visible on first use, so a screen that never sets one keeps the
            // visibility the layout gives it.
            title.setVisibility(View.VISIBLE);
            title.setText(titleText);
        }
    }

    public void setButtonAction(View.OnClickListener action, int buttonDrawable) {
        button.setBackgroundResource(buttonDrawable);
        button.setText(WORDS.get(buttonDrawable));
        button.setOnClickListener(action);
        button.setVisibility(View.VISIBLE);
    }

    public void setRightButtonAction(View.OnClickListener action, int buttonDrawable) {
        if (rightButton == null) {
            return;
        }
        rightButton.setBackgroundResource(buttonDrawable);
        rightButton.setText(WORDS.get(buttonDrawable));
        rightButton.setOnClickListener(action);
        // A null action hides the button with INVISIBLE, which keeps its space in the layout.
        rightButton.setVisibility(action == null ? View.INVISIBLE : View.VISIBLE);
    }

    public void show() {
        toolbarView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        toolbarView.setVisibility(View.GONE);
    }

    /**
     * Only VISIBLE counts, so a bar hidden by hide() reports false.
     */
    public boolean isVisible() {
        return toolbarView.getVisibility() == View.VISIBLE;
    }
}
