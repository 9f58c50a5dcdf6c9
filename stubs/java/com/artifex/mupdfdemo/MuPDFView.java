/*
 * Stand-in for the MuPDF viewer library (not served by any registry): a page view of the reader.
 */
package com.artifex.mupdfdemo;

public interface MuPDFView {

    /**
     * What a tap on the page hit.
     */
    enum Hit {Nothing, Widget, Annotation}

    void releaseBitmaps();
}
