package com.evsanex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * "Download all" button of the home library screen, for the selected category and section. Its
 * label comes from the layout; a click anywhere on it goes to the callback. The host decides when
 * it is visible.
 */
public class DownloadAllControl extends LinearLayout implements View.OnClickListener {

    private Callback callback;

    public DownloadAllControl(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public DownloadAllControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public DownloadAllControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped until a callback is set.
        if (callback != null) {
            callback.onDownloadAllClicked();
        }
    }

    public interface Callback {
        void onDownloadAllClicked();
    }
}
