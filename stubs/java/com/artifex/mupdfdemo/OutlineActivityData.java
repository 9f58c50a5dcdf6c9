/*
 * Stand-in for the MuPDF viewer library (not served by any registry): holds the outline (table of
 * contents) state of the open document for the outline screen; opening a new file drops it.
 */
package com.artifex.mupdfdemo;

public class OutlineActivityData {

    private static OutlineActivityData singleton;

    public static void set(OutlineActivityData data) {
        singleton = data;
    }

    public static OutlineActivityData get() {
        return singleton;
    }
}
