package com.evsanex.hlscreens.main;

/**
 * Host of a screen shown as a popup over the main screen.
 */
public interface PopupFragmentsCallback {
    void closePopup();
}
