/*
 * Describes one downloadable module: where its file goes in the save directory, an optional .zip
 * beside it, and the folder it unpacks into. The local file name is derived from the URL. Whether
 * the module counts as downloaded combines a flag stored under its id in ModulesPreferences with a
 * check that the expected files exist; setDownloaded writes that flag back. The shorter
 * constructors default to no extension, unknown size (-1), no zip and no unpacking.
 */
package com.evsanex.download;

import android.text.TextUtils;

import java.io.File;

public class DownloadModule {
    private final File file;
    private final File unpackFolder;
    private final String url;
    private final String fileExtension;
    private final File zipFile;
    private final String id;

    private final boolean zipAvailable;
    private final long totalSize;
    private final boolean unpack;
    private boolean downloaded;
    private long downloadedSize;

    DownloadModule(String id, String url, File saveDirectory) {
        this(id, url, saveDirectory, null);
    }

    DownloadModule(String id, String url, File saveDirectory, String fileExtension) {
        this(id, url, saveDirectory, fileExtension, -1);
    }

    DownloadModule(String id, String url, File saveDirectory, String fileExtension, long totalSize) {
        this(id, url, saveDirectory, fileExtension, totalSize, false, false);
    }

    DownloadModule(String id, String url, File saveDirectory, String fileExtension, long totalSize, boolean zipAvailable, boolean unpack) {
        this.id = id;
        this.url = url;
        this.fileExtension = fileExtension;
        this.totalSize = totalSize;
        this.zipAvailable = zipAvailable;
        this.file = new File(saveDirectory, getFilenameForKey(url, this.fileExtension));
        zipFile = new File(file.getAbsolutePath() + ".zip");
        this.unpack = unpack;

        // The unpack folder is the path cut at the last dot of the file name; with no dot in the
        // name it is the file path itself.
        int index = file.getPath().lastIndexOf('.');
        // A dot in a directory name is ignored: for "/data/v1.2/abc" the dot lies before the last
        // separator, so the full path is kept.
        if (index <= file.getPath().lastIndexOf(File.separatorChar)) {
            index = file.getPath().length();
        }
        // "/data/123.zip" gives the folder "/data/123".
        unpackFolder = new File(file.getPath().substring(0, index));

        validate();
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
        ModulesPreferences.get().putBoolean(id, downloaded);
    }

    public boolean isZipAvailable() {
        return zipAvailable;
    }

    public boolean isUnpack() {
        return unpack;
    }

    public String getId() {
        return id;
    }

    public File getFile() {
        return file;
    }

    public File getUnpackFolder() {
        return unpackFolder;
    }

    public File getFileForOpen() {
        // The zip is preferred only when zip is available and the zip file exists on disk.
        if (zipAvailable && zipFile.exists()) return zipFile;
        return file;
    }

    public String getUrl() {
        return url;
    }

    private void validate() {
        boolean filesExist = zipFile.exists() || file.exists();
        if (unpack) {
            // For unpacked modules only the folder counts; the file or zip may already be gone.
            filesExist = unpackFolder.exists();
        }

        // Both must hold, so a stored flag whose files were deleted reads as not downloaded.
        downloaded = ModulesPreferences.get().getBoolean(id) && filesExist;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    private static String getFilenameForKey(String key, String extension) {
        key = MigrationHack.processUrl(key);
        // The key is split at half its length and the String.hashCode of each half is
        // concatenated. A 9-character key gives halves of 4 and 5 characters. A negative hash puts
        // a '-' in the name.
        int firstHalfLength = key.length() / 2;
        String localFilename = String.valueOf(key.substring(0, firstHalfLength).hashCode());
        localFilename += String.valueOf(key.substring(firstHalfLength).hashCode());
        // TextUtils.isEmpty treats null and "" alike, so neither adds a trailing dot.
        if (!TextUtils.isEmpty(extension)) {
            localFilename += "." + extension;
        }
        return localFilename;
    }
}
