/*
 * Unpacks a zip archive into a directory, either directly through unpackZip or as an RxJava
 * Observable. The Observable runs the work on the io scheduler and delivers the result on the
 * Android main thread. It emits the archive file itself, not the destination, and then completes;
 * it fails with a ZipException when unpackZip reports false.
 */
package com.evsanex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class ZipUtils {
    public static Observable<File> unpackZipObservable(final File zipFile, final File destination) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                boolean success = unpackZip(zipFile, destination);
                // Nothing is delivered to a subscriber that has already unsubscribed, but the
                // extraction above still runs to the end.
                if (!subscriber.isUnsubscribed()) {
                    if (success) {
                        subscriber.onNext(zipFile);
                        subscriber.onCompleted();
                    }
                    else {
                        subscriber.onError(new ZipException("Can't unzip file " + zipFile.getAbsolutePath()));
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns true only when every entry was written. The first rejected entry or I/O error stops
     * the loop and returns false, and files already written stay in place. destination is created
     * with mkdir, so its parent must already exist.
     */
    public static boolean unpackZip(File zipFile, File destination) {
        ZipInputStream zis = null;
        try {
            String filename;
            if (!destination.exists()) {
                destination.mkdir();
            }
            zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            // Canonical paths resolve ".." and links, so an entry named "../x" ends up outside
            // destinationPath and fails the check below.
            String destinationPath = destination.getCanonicalPath();

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                File unzipFile = new File(destination, filename);
                String canonicalPath = unzipFile.getCanonicalPath();
                // Entries must stay inside the destination directory
                if (!canonicalPath.equals(destinationPath)
                        && !canonicalPath.startsWith(destinationPath + File.separator)) {
                    throw new IOException(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalPath));
                }
                // Need to create directories if not exists, or it will throw an Exception...
                if (ze.isDirectory()) {
                    unzipFile.mkdirs();
                    continue;
                }
                else {
                    // An entry for a file may arrive before its directory entry, or without one,
                    // so the parent directories are created here.
                    unzipFile.getParentFile().mkdirs();
                }

                try (FileOutputStream fout = new FileOutputStream(unzipFile)) {
                    // Copies the entry through a 1 KB buffer; the read returns -1 at the end of
                    // the current entry, which ends this loop.
                    while ((count = zis.read(buffer)) > 0) {
                        fout.write(buffer, 0, count);
                    }
                }
            }

            zis.closeEntry();
            zis.close();
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            // A failure skips the close above, so the archive is closed here.
            try {
                if (zis != null) zis.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
        }
        return false;
    }
}
