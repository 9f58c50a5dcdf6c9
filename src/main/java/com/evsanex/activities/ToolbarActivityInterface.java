package com.evsanex.activities;

/**
 * Implemented by activities that host toolbar screens: the toolbar's back and menu buttons and the
 * Library/Kiosk switch call into it.
 */
public interface ToolbarActivityInterface {
    void closeCurrentScreen();

    void showMenu();

    void goToKiosk();
}
