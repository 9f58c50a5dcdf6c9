/*
 * Stand-in for the MuPDF viewer library (not served by any registry): holds the result of the last
 * text search; opening a document drops it.
 */
package com.artifex.mupdfdemo;

public class SearchTaskResult {

    private static SearchTaskResult singleton;

    public static void set(SearchTaskResult result) {
        singleton = result;
    }

    public static SearchTaskResult get() {
        return singleton;
    }
}
