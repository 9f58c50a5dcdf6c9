/*
 * Stand-in for the MuPDF viewer library (not served by any registry): the file picker that form
 * fields ask their host for. The stand-in core has no form fields, so no pick is ever requested.
 */
package com.artifex.mupdfdemo;

public abstract class FilePicker {

    public interface FilePickerSupport {
        void performPickFor(FilePicker picker);
    }
}
