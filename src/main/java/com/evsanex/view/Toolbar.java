package com.evsanex.view;

import android.view.View;
import android.widget.TextView;

import com.evsanex.R;

/**
 * Wraps the top bar views found under the given root.
 */
public class Toolbar {

    private final View toolbarView;
    private final View button;
    private final TextView title;
    private final View rightButton;

    public Toolbar(View toolbarView) {
        // Holds the topBar child rather than the given root, so show and hide affect only that
        // child.
        this.toolbarView = toolbarView.findViewById(R.id.topBar);
        button = toolbarView.findViewById(R.id.topBarButton);
        title = (TextView) toolbarView.findViewById(R.id.topBarTitle);
        rightButton = toolbarView.findViewById(R.id.toolbarRightButton);
    }

    public void setTitle(String titleText) {
        // The title and the right button may be missing from a layout. The left button is always
        // used, so it must be present.
        if (title != null) {
            title.setVisibility(View.VISIBLE);
            title.setText(titleText);
        }
    }

    public void setButtonAction(View.OnClickListener action, int buttonDrawable) {
        button.setBackgroundResource(buttonDrawable);
        button.setOnClickListener(action);
        button.setVisibility(View.VISIBLE);
    }

    public void setRightButtonAction(View.OnClickListener action, int buttonDrawable) {
        if (rightButton == null) {
            return;
        }
        rightButton.setBackgroundResource(buttonDrawable);
        rightButton.setOnClickListener(action);
        rightButton.setVisibility(action == null ? View.INVISIBLE : View.VISIBLE);
    }

    public void show() {
        toolbarView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        toolbarView.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return toolbarView.getVisibility() == View.VISIBLE;
    }
}
