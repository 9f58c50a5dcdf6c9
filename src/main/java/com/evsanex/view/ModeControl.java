/*
 * Two-tab switch between the library and kiosk screens. onFinishInflate finds both labels, setMode
 * highlights the active one, and a tap on the inactive tab asks the Callback to switch. A tap does
 * not change the mode itself; the highlight moves only when setMode is called.
 */
package com.evsanex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanex.R;

public class ModeControl extends LinearLayout implements View.OnClickListener {
    public enum Mode {
        Library,
        Kiosk
    }

    private TextView goToLibrary;
    private TextView goToKiosk;
    private Callback callback;
    private Mode mode;

    public ModeControl(Context context) {
        super(context);
    }

    public ModeControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModeControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        goToLibrary = findViewById(R.id.goToLibrary);
        goToKiosk = findViewById(R.id.goToKiosk);
        goToLibrary.setOnClickListener(this);
        goToKiosk.setOnClickListener(this);
    }

    /**
     * Needs the tabs found in onFinishInflate, so it works only on an inflated control.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        updateBackgrounds();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void goToLibrary();

        void goToKiosk();
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored without a callback. They are also ignored while mode is still null,
        // because neither test below matches then.
        if (callback == null) {
            return;
        }
        // Skip click if function is already active
        if (v == goToKiosk && mode == Mode.Library) {
            callback.goToKiosk();
        }
        else if (v == goToLibrary && mode == Mode.Kiosk) {
            callback.goToLibrary();
        }
    }

    /**
     * Any mode other than Kiosk, including null, highlights the library tab. The other tab loses
     * its background and takes the normal text colour.
     */
    private void updateBackgrounds() {
        if (mode == Mode.Kiosk) {
            goToKiosk.setBackgroundResource(R.drawable.mode_control_select_background);
            goToKiosk.setTextColor(getResources().getColor(R.color.mode_control_selected_color));
            goToLibrary.setBackgroundDrawable(null);
            goToLibrary.setTextColor(getResources().getColor(R.color.hl_all_text_color));
        }
        else {
            goToLibrary.setBackgroundResource(R.drawable.mode_control_select_background);
            goToLibrary.setTextColor(getResources().getColor(R.color.mode_control_selected_color));
            goToKiosk.setBackgroundDrawable(null);
            goToKiosk.setTextColor(getResources().getColor(R.color.hl_all_text_color));
        }
    }
}
