/*
 * File and stream helpers that read text from plain files, zip archives and content URIs, zip a
 * single file, write text and delete directory trees. Both file readers open a stream and hand it
 * to downloadContent, which pulls 1 KB chunks into a ContentReceiver, reports progress and the
 * outcome to an optional DownloadListener, and closes the stream in its finally block. A receiver
 * sees init, then receiveContentPortion for each chunk, then finishReceiving. repackFile and
 * readTextFromZip share one naming rule: archive "x.zip" holds a single entry "x".
 */
package com.evsanex.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class IoUtils {

    private static final int BUFFER_SIZE = 1024;
    public static final String LOG_TAG = IoUtils.class.getSimpleName();

    /**
     * Lines are joined with '\n' whatever their original endings, and each U+FEFF byte-order mark
     * becomes a space; "a\r\nb\r\n" reads as "a\nb". Neither the reader nor the stream is closed
     * here.
     */
    public static String readText(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream,
                "UTF-8"));
        StringBuilder stringBuilder = new StringBuilder();
        String currentLine;
        while ((currentLine = bufferedReader.readLine()) != null) {
            String cleanLine = currentLine.replaceAll("\n", "").replaceAll("\r", "").replace('\uFEFF', ' ');
            stringBuilder.append(cleanLine);
            stringBuilder.append('\n');
        }
        // drop the trailing line break; an empty stream has none
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns null for a null or missing file; if opening fails, a null stream goes to
     * downloadContent, which returns null without calling the listener.
     */
    public static String readText(final File file, final DownloadListener downloadListener) {
        if (file == null || !file.exists()) {
            return null;
        }
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fileInputStream = null;
        }
        TextContentReceiver textContentReceiver = new TextContentReceiver();
        return downloadContent(fileInputStream, textContentReceiver, downloadListener);
    }

    public static String readTextFromZip(final File file, final DownloadListener downloadListener) {
        if (file == null || !file.exists()) {
            return null;
        }

        ZipFile zf;
        try {
            zf = new ZipFile(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // the entry is named like the archive without its ".zip" suffix
        String fileName = file.getName();
        // The entry name is the file name minus its last four characters, so "book.txt.zip" looks
        // up "book.txt"; a missing entry ends in a null stream and a null result.
        ZipEntry zipEntry = zf.getEntry(fileName.substring(0, fileName.length() - 4));

        InputStream inputStream;
        try {
            inputStream = zf.getInputStream(zipEntry);
        } catch (Exception e) {
            e.printStackTrace();
            inputStream = null;
        }

        TextContentReceiver textContentReceiver = new TextContentReceiver();
        String text = downloadContent(inputStream, textContentReceiver, downloadListener);
        // The archive is closed only after downloadContent has drained and closed the entry
        // stream.
        try {
            zf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Returns null for a null stream or after an IOException; on success the listener gets
     * onResult(true, null), and on failure onResult(false, message).
     */
    private static <Result> Result downloadContent(final InputStream inputStream, final ContentReceiver<Result> receiver, final DownloadListener downloadListener) {
        if (inputStream == null) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(LOG_TAG, "Error on closing input stream.");
            }
            return null;
        }

        Result result = null;
        try {
            // available() is only an estimate of the bytes readable without blocking, so the
            // totalCount passed to onProgress can be smaller than downloadedCount.
            final int totalCount = inputStream.available();
            byte dataBuffer[] = new byte[BUFFER_SIZE];
            int bytesRead;
            int downloadedCount = 0;

            receiver.init();

            // onProgress gets the running total after each chunk, so a 2500-byte file reports
            // 1024, 2048, then 2500.
            while ((bytesRead = inputStream.read(dataBuffer)) > 0) {
                receiver.receiveContentPortion(dataBuffer, bytesRead);
                downloadedCount += bytesRead;
                if (downloadListener != null) {
                    downloadListener.onProgress(downloadedCount, totalCount);
                }
            }

            result = receiver.finishReceiving("UTF-8");

            if (downloadListener != null) {
                downloadListener.onResult(true, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (downloadListener != null) {
                downloadListener.onResult(false, e.getMessage());
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(LOG_TAG, "Error on closing input stream.");
            }
        }

        return result;
    }

    /**
     * Zips the file into "<path>.zip" beside it, replacing any existing archive of that name, and
     * deletes the original only after both streams have closed; any I/O error returns false.
     */
    public static boolean repackFile(File fileToRepack) {
        String zipFilePath = fileToRepack.getAbsolutePath() + ".zip";
        File zipFile = new File(zipFilePath);
        if (!zipFile.getParentFile().exists())
            zipFile.getParentFile().mkdirs();

        try {
            FileOutputStream fout = new FileOutputStream(zipFile);
            ZipOutputStream zout = new ZipOutputStream(fout);
            addToZipFile(fileToRepack, zout);
            zout.close();
            fout.close();

            fileToRepack.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static void addToZipFile(File fileToZip, ZipOutputStream zout) throws IOException {

        FileInputStream fis = new FileInputStream(fileToZip);
        // The entry takes the bare file name with no directory, which is the name readTextFromZip
        // looks up.
        ZipEntry ze = new ZipEntry(fileToZip.getName());
        zout.putNextEntry(ze);

        byte[] buffer = new byte[1024 * 8];
        int len;
        while ((len = fis.read(buffer)) >= 0) {
            zout.write(buffer, 0, len);
        }

        zout.closeEntry();

        fis.close();
    }

    public static void writeToFile(File file, String text) {
        try {
            // FileWriter replaces any existing content; an I/O error is only printed.
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(text);
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // Reads a content:// URI into memory; if that fails, tries to resolve the file path from the media store.
    public static FileReadResult readFromContentProvider(final Context context, final Uri originalFileUri) {
        byte[] bytes = null;
        String error = null;
        Uri externalFileUri = null;

        if (originalFileUri.toString().startsWith("content://")) {

            try {
                InputStream attachment = context.getContentResolver().openInputStream(originalFileUri);
                // available() is only an estimate, so the stream is read to its end.
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = attachment.read(buffer)) != -1) {
                    content.write(buffer, 0, count);
                }
                bytes = content.toByteArray();
                attachment.close();

            } catch (OutOfMemoryError e) {
                // Running out of memory leaves the bytes null and records the error; the
                // media-store fallback is not tried.
                System.out.println("Out of memory during buffer reading");
                error = e.toString();
            }
            catch (Exception e) {
                System.out.println("Exception reading from stream: " + e);

                // following code is needed for Transformer Prime
                try {
                    // use media store
                    Cursor cursor = context.getContentResolver().query(originalFileUri, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
                    // The fallback asks the provider for the DATA column and returns that path as
                    // externalFileUri instead of bytes; an empty cursor leaves every field null.
                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(0);
                        if (path != null) {
                            externalFileUri = Uri.parse(path);
                        } else {
                            error = "Couldn't parse data in intent";
                        }
                    }
                } catch (Exception ex) {
                    System.out.println("Exception in Transformer Prime file manager code: " + ex);
                    error = ex.toString();
                }
            }
        }

        return new FileReadResult(bytes, error, externalFileUri);
    }

    /**
     * Callers tell the outcome apart by which field is non-null: bytes from a direct read, a path
     * URI from the media-store fallback, or an error string; all three can be null.
     */
    public static class FileReadResult {

        private final byte[] content; // null when nothing was read
        private final String error;
        private Uri externalFileUri;

        private FileReadResult(byte[] content, String error, Uri externalFileUri) {
            this.content = content;
            this.error = error;
            this.externalFileUri = externalFileUri;
        }

        public byte[] getContent() {
            return content;
        }

        public String getError() {
            return error;
        }

        public Uri getExternalFileUri() {
            return externalFileUri;
        }
    }

    /**
     * onProgress runs after each chunk; onResult runs once at the end of a read that had a stream.
     */
    public interface DownloadListener {
        void onProgress(int currentCount, int totalCount);

        void onResult(boolean isSuccess, String errorMessage);
    }

    private static interface ContentReceiver<Result> {
        void init() throws IOException;

        void receiveContentPortion(byte[] dataBuffer, int readCount) throws IOException;

        Result finishReceiving(String charsetName) throws IOException;
    }

    private static class TextContentReceiver implements ContentReceiver<String> {

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        @Override
        public void init() throws IOException {
        }

        @Override
        public void receiveContentPortion(byte[] dataBuffer, int readCount) {
            byteArrayOutputStream.write(dataBuffer, 0, readCount);
        }

        @Override
        public String finishReceiving(String charsetName) throws IOException {
            return new String(byteArrayOutputStream.toByteArray(), charsetName);
        }
    }

    /**
     * Writes the chunks straight into destinationFile rather than memory; finishReceiving closes
     * that file and ignores the charset.
     */
    private static class FileContentReceiver implements ContentReceiver<File> {

        private final File destinationFile;
        private FileOutputStream outputStream;

        public FileContentReceiver(File destinationFile) {
            this.destinationFile = destinationFile;
        }

        @Override
        public void init() throws IOException {
            outputStream = new FileOutputStream(destinationFile);
        }

        @Override
        public void receiveContentPortion(byte[] dataBuffer, int readCount) throws IOException {
            outputStream.write(dataBuffer, 0, readCount);
        }

        @Override
        public File finishReceiving(String charsetName) throws IOException {
            outputStream.close();
            return destinationFile;
        }
    }

    /**
     * Deletes children depth-first before the directory itself, since File.delete fails on a
     * directory that is not empty; a null or missing file is ignored.
     */
    public static void removeDirectory(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                removeDirectory(child);
            }
        }

        file.delete();
    }
}
