package com.evsanex.fragments.library.adapter;

import android.view.View;

/**
 * Receives the gestures that RecyclerViewGestureTouchListener recognises on a row.
 */
public interface GestureDelegate {
    void onSwipe(View view, int position, boolean left);

    void onSingleTap(View view, int position);
}
