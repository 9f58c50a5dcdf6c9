/*
 * Button for one book format. While its DownloadModule downloads, the button hides its label and
 * shows a spinning progress image with a two-digit percentage. newInstance inflates it from
 * R.layout.format_item, onFinishInflate finds the child views, and the setters then drive checkUi.
 * The child views are only found through inflation, so the setters need an inflated instance.
 */
package com.evsanex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.download.DownloadModule;

public class BookFormatView extends LinearLayout {
    private String formatLabel;
    private boolean downloading;
    private TextView formatTextView;
    private TextView moduleProgress;
    private int progress;
    private ImageView progressView;
    private DownloadModule downloadModule;

    public BookFormatView(Context context) {
        this(context, null, 0);
    }

    public BookFormatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookFormatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        formatTextView = findViewById(R.id.formatLabel);
        progressView = findViewById(R.id.progressImage);
        moduleProgress = findViewById(R.id.moduleProgress);
        checkUi();
    }

    public static BookFormatView newInstance(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (BookFormatView) inflater.inflate(R.layout.format_item, parent, false);
    }

    public DownloadModule getDownloadModule() {
        return downloadModule;
    }

    /**
     * Resets progress to 0 for the new module. The shown text keeps the old value until checkUi or
     * setProgress runs.
     */
    public void setDownloadModule(DownloadModule module) {
        progress = 0;
        downloadModule = module;
    }

    /**
     * Only a change of state touches the UI, so repeated calls do not restart the rotation
     * animation.
     */
    public final void setDownloading(boolean value) {
        if (downloading != value) {
            downloading = value;
            checkUi();
            if (downloading) {
                progressView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));
            }
            else {
                progressView.clearAnimation();
            }
        }
    }

    public void setButtonDrawable(int drawable) {
        formatTextView.setBackgroundResource(drawable);
    }

    private void checkUi() {
        // While idle, the progress image stays INVISIBLE and keeps its space, but the percentage
        // text is GONE and takes no room.
        formatTextView.setVisibility(downloading ? INVISIBLE : VISIBLE);
        progressView.setVisibility(downloading ? VISIBLE : INVISIBLE);
        moduleProgress.setVisibility(downloading ? VISIBLE : GONE);
        // "%02d%%" pads single digits: 5 gives "05%", and 100 gives "100%".
        moduleProgress.setText(String.format("%02d%%", progress));
    }

    /**
     * Any progress report first switches the view into the downloading state, so callers need not
     * call setDownloading(true).
     */
    public void setProgress(int percent) {
        setDownloading(true);
        progress = percent;
        moduleProgress.setText(String.format("%02d%%", percent));
    }

    public void setFormatLabel(String label) {
        formatLabel = label;
        formatTextView.setText(label);
    }

    public void setTextColor(int colorId) {
        formatTextView.setTextColor(getResources().getColor(colorId));
    }
}
