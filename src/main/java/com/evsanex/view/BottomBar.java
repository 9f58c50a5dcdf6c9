/*
 * Controller for a reader's bottom bar: a seek bar over zero-based pages, a "page/total" label,
 * and previous and next buttons, each forwarding to the Callback. Dragging updates the label live
 * and calls goToPage only when the finger lifts. The total shown during a drag comes from the seek
 * bar maximum that setPageCount sets.
 */
package com.evsanex.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsanex.R;

public class BottomBar implements View.OnClickListener {
    public interface Callback {
        void goNext();
        void goPrev();
        void goToPage(int pageNum);
    }
    private final SeekBar seekBar;
    private final TextView pageNumber;
    private final View prevButton;
    private final View nextButton;
    private final View bottomBarView;
    private final Callback callback;

    public BottomBar(View bottomBar, final Callback callback) {
        bottomBarView = bottomBar;
        this.callback = callback;
        // Consumes every touch on the bar itself, so taps on its empty areas do not pass to the
        // views underneath.
        bottomBarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        seekBar = bottomBarView.findViewById(R.id.bookSeekBar);
        prevButton = bottomBarView.findViewById(R.id.prevButton);
        nextButton = bottomBarView.findViewById(R.id.nextButton);
        pageNumber = bottomBarView.findViewById(R.id.pageNumberTextView);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is zero-based and the maximum is the last page index, so the page total
                // is the maximum plus one.
                setPage(progress, seekBar.getMax() + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                callback.goToPage(seekBar.getProgress());
            }
        });
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == prevButton) {
            callback.goPrev();
        } else if (v == nextButton) {
            callback.goNext();
        }
    }

    public void show() {
        bottomBarView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        bottomBarView.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return bottomBarView.getVisibility() == View.VISIBLE;
    }

    public void setPage(int val, int total) {
        seekBar.setProgress(val);
        // Example: with 10 pages, progress 3 shows "4/10".
        pageNumber.setText(val+1+"/"+total);
    }

    public void setPageCount(int max) {
        // The seek bar counts from 0, so 10 pages give a maximum of 9.
        seekBar.setMax(max - 1);
    }
}
