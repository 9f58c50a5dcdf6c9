/*
 * Builds and caches DownloadModule objects keyed by an id string made from a book id plus a file
 * URL, format or fragment tag, with every file placed under one directory on external storage.
 * Each factory method returns the cached module when its id is present; otherwise it asks a
 * UrlCreator for the URL, extension, size and zip flags and stores the new module. getModuleById
 * lets DownloadServiceHelper map service callbacks back to these modules.
 */
package com.evsanex.download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.evsanex.api.evsanex.model.Book;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton cache of DownloadModule by id. specialCache holds modules created by
 * forEvsaNexBook(String, String), and modules holds all others.
 */
public class ModulesProvider {
    private static final ModulesProvider instance = new ModulesProvider();
    private static final String LOG_TAG = ModulesProvider.class.getSimpleName();
    private Map<String, DownloadModule> modules = new HashMap<>();
    private Map<String, DownloadModule> specialCache = new HashMap<>();
    private final File rootDir;

    private ModulesProvider() {
        // Created once, when the singleton is built on first use of this class.
        this.rootDir = new File(Environment.getExternalStorageDirectory(), "shps_downloads");
        rootDir.mkdirs();
    }

    public static ModulesProvider get() {
        return instance;
    }

    public void clearModules() {
        modules.clear();
        specialCache.clear();
    }

    /**
     * Uses the same id as the string form below but a different map, so one id can have a module
     * in each; getModuleById prefers modules.
     */
    public DownloadModule forEvsaNexBook(Book book) {
        return getModule(createEvsaNexBookId(book), new UrlCreator.EvsaNexBookCreator(book));
    }

    public DownloadModule forEvsaNexBook(String bookId, String bookFile) {
        String moduleId = createEvsaNexBookId(bookId, bookFile);
        final UrlCreator.EvsaNexBookCreator urlCreator = new UrlCreator.EvsaNexBookCreator(bookId, bookFile);
        if (specialCache.containsKey(moduleId)) {
            return specialCache.get(moduleId);
        }
        String url = urlCreator.createUrl();
        Log.d(LOG_TAG, url);
        DownloadModule module = new DownloadModule(moduleId, url, rootDir, urlCreator.fileExtension(), urlCreator.totalSize(), urlCreator.toZipFile(), urlCreator.unpack());
        specialCache.put(moduleId, module);
        return module;
    }

    public DownloadModule forBook(Context context, int bookId, String format) {
        return getModule(createBookId(bookId, format), new UrlCreator.BookModuleCreator(context, bookId, format));
    }

    public DownloadModule forFragment(Context context, int bookId, String format) {
        return getModule(createFragmentId(bookId, format), new UrlCreator.FragmentCreator(context, bookId, format));
    }

    /**
     * Same id as forFragment with format "txt", e.g. book 7 gives "7_fragment_module_txt", so
     * whichever call comes first fixes the cached module and its zip setting.
     */
    public DownloadModule forFragmentTxt(Context context, int bookId) {
        return getModule(createFragmentId(bookId, "txt"), new UrlCreator.FragmentCreator(context, bookId));
    }

    DownloadModule getModuleById(String moduleId) {
        if (modules.get(moduleId) == null) {
            // Null when neither map holds the id.
            return specialCache.get(moduleId);
        }
        return modules.get(moduleId);
    }

    private DownloadModule getModule(String moduleId, UrlCreator urlCreator) {
        if (modules.get(moduleId) != null) {
            return modules.get(moduleId);
        }
        String url = urlCreator.createUrl();
        Log.d(LOG_TAG, url);
        DownloadModule module = new DownloadModule(moduleId, url, rootDir, urlCreator.fileExtension(), urlCreator.totalSize(), urlCreator.toZipFile(), urlCreator.unpack());
        modules.put(moduleId, module);
        return module;
    }

    private static String createEvsaNexBookId(String bookId, String bookFile) {
        // The file URL goes through MigrationHack.processUrl, so a URL on the new server is keyed
        // by its lowercased old-server form.
        return bookId + "_" + MigrationHack.processUrl(bookFile);
    }

    private static String createEvsaNexBookId(Book book) {
        return createEvsaNexBookId(book.getId(), book.getFile());
    }

    /**
     * For example, book 12 in "pdf" gives "12_pdf".
     */
    private static String createBookId(int bookId, String format) {
        return bookId + "_" + format;
    }

    private static String createFragmentId(int bookId, String format) {
        return bookId + "_" + "fragment_module" + "_" + format;
    }

    public File getRootDir() {
        return rootDir;
    }
}
