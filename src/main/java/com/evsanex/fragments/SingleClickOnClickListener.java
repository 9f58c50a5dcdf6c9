/*
 * Drops clicks that come within 100 ms of the last accepted click, passing the rest to
 * handleClick.
 */
package com.evsanex.fragments;

import android.view.View;

public abstract class SingleClickOnClickListener implements View.OnClickListener {

    private static final int INTERVAL = 100; // 100 ms

    /**
     * Static, so a click on any instance blocks clicks on every other instance for the interval.
     */
    private static long lastTimeClicked = 0;

    @Override
    public final void onClick(View v) {
        long timeNow = System.currentTimeMillis();
        if (timeNow - lastTimeClicked > INTERVAL) {
            lastTimeClicked = timeNow;
            handleClick(v);
        }
    }

    protected abstract void handleClick(View v);

}
