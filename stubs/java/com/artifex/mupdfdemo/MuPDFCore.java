/*
 * Stand-in for the MuPDF viewer library (not served by any registry; MuPDF is a native PDF
 * renderer): opens the document with PDFBox for its page count and page sizes. Pages are not
 * rendered. Like the real core, a constructor throws when the data is not a readable PDF.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.PointF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

public class MuPDFCore {

    private final File file;
    private final byte[] buffer;
    private PDDocument document;

    public MuPDFCore(Context context, String filename) throws Exception {
        this.file = new File(filename);
        this.buffer = null;
        open(null);
    }

    /**
     * magic is the MIME type hint of the bytes; only PDF is read.
     */
    public MuPDFCore(Context context, byte[] buffer, String magic) throws Exception {
        this.file = null;
        this.buffer = buffer;
        open(null);
    }

    /**
     * An encrypted document that needs a user password opens without pages until
     * authenticatePassword succeeds.
     */
    private void open(String password) throws Exception {
        String pass = password == null ? "" : password;
        try {
            document = file != null ? PDDocument.load(file, pass) : PDDocument.load(buffer, pass);
        } catch (InvalidPasswordException e) {
            if (password != null) {
                throw e;
            }
        } catch (IOException e) {
            throw new Exception("Cannot open document: " + e.getMessage(), e);
        }
    }

    public boolean needsPassword() {
        return document == null;
    }

    public boolean authenticatePassword(String password) {
        try {
            open(password);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int countPages() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    /**
     * The page's media box size in points, width and height swapped for pages rotated a quarter
     * turn.
     */
    public PointF getPageSize(int page) {
        PDRectangle box = document.getPage(page).getMediaBox();
        int rotation = document.getPage(page).getRotation();
        return rotation % 180 == 0 ? new PointF(box.getWidth(), box.getHeight()) : new PointF(box.getHeight(), box.getWidth());
    }

    // JavaScript alerts come from document scripts, which the stand-in does not run.
    public void startAlerts() {
    }

    public void stopAlerts() {
    }

    public void onDestroy() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
            }
            document = null;
        }
    }
}
