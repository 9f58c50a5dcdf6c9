/*
 * Downloads one URL with an HTTP GET into a destination file, driven step by step by a caller.
 * startDownload opens the connection and the output, and downloadPart is called repeatedly with a
 * buffer until a read returns no data. close releases the streams. With zip support the body is
 * stored as a single entry of a .zip beside the destination. With unpackZip the finished file is
 * extracted into a sibling folder and then deleted. Failures and cancels are recorded rather than
 * thrown, and onRetry lets the caller start a failed item again. Identity is the id alone.
 */
package com.evsanex.download;

import com.evsanex.utils.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class DownloadItem {
    private static final int DEFAULT_RETRIES_COUNT = 5;
    private final File destination;
    private final String id;

    public class Builder {}
    private final URL url;
    /**
     * -1 means unknown; startDownload then takes the response's content length, which is itself -1
     * when the server sends none.
     */
    private long totalSize;

    private HttpURLConnection urlConnection;
    private InputStream inputStream;
    private OutputStream outputStream;

    private long downloadedSize;
    /**
     * Set by failed or cancel; downloadPart does nothing once it is set.
     */
    private boolean failed;
    private Exception exception;

    private boolean started;
    private boolean downloaded;

    /**
     * Remaining attempts; hasRetries is true while this is above 0.
     */
    private int retries = DEFAULT_RETRIES_COUNT;

    private boolean zipSupport;
    /**
     * The destination path plus ".zip"; it is written instead of the destination when zipSupport
     * is set.
     */
    private final File zippedFile;
    private FileOutputStream zipFileOutputStream;
    private ZipOutputStream zipOutputStream;
    private ZipEntry zipEntry;

    private boolean unpackZip;

    public DownloadItem(String id, URL url, File destination) {
        this(id, url, destination, -1);
    }

    public DownloadItem(String id, URL url, File destination, long totalSize) {
        this.id = id;
        this.url = url;
        this.destination = destination;
        this.totalSize = totalSize;
        zippedFile = new File(destination.getAbsolutePath() + ".zip");
    }

    public void setRetries(int retriesCount) {
        // Clamped to at least 1, so setRetries(0) or setRetries(-3) both give 1.
        this.retries = retriesCount < 1 ? 1 : retriesCount;
    }

    public boolean hasRetries() {
        return retries > 0;
    }

    public void onRetry() {
        retries--;
        // Clearing started lets the caller run startDownload again for this retry. A cancel stays
        // failed; any other failure is tried again.
        started = false;
        failed = exception instanceof CancellationException;
    }

    public void resetRetry() {
        retries = DEFAULT_RETRIES_COUNT;
    }

    public void setZipSupport(boolean zipSupport) {
        this.zipSupport = zipSupport;
    }


    public void setUnpackZip(boolean unpackZip) {
            this.unpackZip = unpackZip;
    }

    public void startDownload() {
        try {
            started = true;
            urlConnection = (HttpURLConnection) this.url.openConnection();
            // Each read waits at most 10 seconds before the stream throws an IOException, which
            // failed records.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setRequestProperty("connection", "close");
            urlConnection.connect();
            inputStream = urlConnection.getInputStream();
            // A size given to the constructor takes precedence over the response header.
            if (totalSize == -1) totalSize = urlConnection.getContentLength();
            // Old output is removed only after the connection succeeded, so a failed connect
            // leaves the previous file in place.
            clean();
            outputStream = createOutputStream();
        } catch (IOException e) {
            failed(e);
        }
    }

    public void reconnect() {
    }

    public String getId() {
        return id;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void downloadPart(byte[] buffer) {
        if (downloaded || failed) return;
        try {
            // read returns -1 at the end of the stream; any result not above 0 ends the download.
            int readSize = inputStream.read(buffer);
            if (readSize > 0) {
                outputStream.write(buffer, 0, readSize);
                downloadedSize += readSize;
            } else {
                if (unpackZip) {
                    finishDownload();
                    // "book.zip" gives the folder "book" in the same directory.
                    String fileName = destination.getName().substring(0, destination.getName().lastIndexOf("."));
                    File unpackedFile = new File(destination.getAbsoluteFile().getParentFile(), fileName);
                    ZipUtils.unpackZip(destination, unpackedFile);
                    // Only the unpacked folder remains after extraction.
                    destination.delete();
                } else {
                    finishDownload();
                }

            }
        } catch (Exception e) {
            // Any exception, including one from unpacking, is recorded, so downloadPart itself
            // never throws.
            failed(e);
        }
    }

    public void close() {
        try {
            if (inputStream != null)
                inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With zip support the file stream sits under the ZipOutputStream, so closing it releases
        // the file.
        if (zipSupport && zipFileOutputStream != null) {
            try {
                zipFileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!zipSupport && outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isFailed() {
        return failed;
    }

    public Exception getException() {
        return exception;
    }

    private void failed(Exception e) {
        failed = true;
        // A cancel keeps its CancellationException when the streams it closed make a read or
        // write throw, so onRetry does not start the cancelled download again.
        if (!(exception instanceof CancellationException)) this.exception = e;
    }

    public void cancel() {
        // Only sets flags; the streams stay open, and the caller's next downloadPart returns at
        // once.
        failed = true;
        exception = new CancellationException("User canceled.");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadItem that = (DownloadItem) o;

        return id != null ? id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    private OutputStream createOutputStream() throws IOException {
        if (zipSupport) {
            zipEntry = new ZipEntry(destination.getName());
            // The entry is named after the destination file, so unpacking restores that name.
            zipFileOutputStream = new FileOutputStream(zippedFile);
            zipOutputStream = new ZipOutputStream(zipFileOutputStream);
            zipOutputStream.putNextEntry(zipEntry);
            return zipOutputStream;
        } else {
            return new BufferedOutputStream(new FileOutputStream(destination));
        }
    }

    protected void finishDownload() throws IOException {
        if (zipSupport) {
            zipOutputStream.closeEntry();
            // Closing the ZipOutputStream writes the archive's central directory, without which
            // the zip cannot be read.
            zipOutputStream.close();
            zipFileOutputStream.close();
        } else {
            // flush pushes the buffered bytes to the file; close() closes the stream itself later.
            outputStream.flush();
        }
        // downloadPart checks this and stops reading.
        downloaded = true;
    }

    protected void clean() {
        if (destination.exists()) destination.delete();
        if (zipSupport && zippedFile.exists()) zippedFile.delete();
    }
}
