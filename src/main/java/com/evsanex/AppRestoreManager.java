/*
 * Remembers the last book opened from each of two sources, a kiosk file with its title and a
 * home-library file with its book metadata, in the default shared preferences. Each source also
 * has a "closed" flag, so a restart can tell whether that book was still open. The on...Open
 * methods clear the flag and record the book, the on...Closed methods set it, and the getters read
 * the stored values back. The one instance is created lazily through get().
 */
package com.evsanex;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evsanex.api.evsanex.model.Book;

import java.io.File;

public class AppRestoreManager {
    /**
     * Both closed flags are read with a default of true, so before any open is recorded each
     * source reports its last book as closed.
     */
    private static final String WAS_CLOSED_KIOSK = "wasClosedKiosk";
    private static final String KIOSK_FILE = "kioskFile";
    private static final String KIOSK_TITLE = "kioskTitle";
    private static final String WAS_CLOSED_HOME_LIB = "wasClosedEvsaNex";
    public static final String HOME_LIB_BOOK = "evsaNexBook";
    public static final String HOME_LIB_FILE = "evsaNexFile";

    private SharedPreferences preferences;
    private Gson gson;
    private static AppRestoreManager instance;

    /**
     * Reads HLApplication.get(), so the first call to get() must come after the application object
     * has been created.
     */
    private AppRestoreManager() {
        this.gson = new Gson();
        preferences = PreferenceManager.getDefaultSharedPreferences(HLApplication.get());
    }

    public static AppRestoreManager get() {
        if (instance == null) {
            instance = new AppRestoreManager();
        }
        return instance;
    }

    /**
     * The flag, path and title go into one editor, so they are applied together; apply() updates
     * the in-memory values at once and writes to disk in the background.
     */
    public void onKioskBookOpen(File kioskFile, String kioskTitle) {
        preferences.edit()
                .putBoolean(WAS_CLOSED_KIOSK, false)
                .putString(KIOSK_FILE, kioskFile.getAbsolutePath())
                .putString(KIOSK_TITLE, kioskTitle)
                .apply();
    }

    /**
     * The Book is stored as Gson JSON and decoded by getLastEvsaNexBook.
     */
    public void onEvsaNexBookOpen(Book book, File evsaNexFile) {
        preferences.edit()
                .putBoolean(WAS_CLOSED_HOME_LIB, false)
                .putString(HOME_LIB_BOOK, gson.toJson(book))
                .putString(HOME_LIB_FILE, evsaNexFile.getAbsolutePath())
                .apply();
    }

    /**
     * An empty string means no book metadata, so getLastEvsaNexBook returns null for this entry.
     */
    public void onEvsaNexBookOpen(File evsaNexFile) {
        preferences.edit()
                .putBoolean(WAS_CLOSED_HOME_LIB, false)
                .putString(HOME_LIB_BOOK, "")
                .putString(HOME_LIB_FILE, evsaNexFile.getAbsolutePath())
                .apply();

    }

    /**
     * Only the flag changes; the path and title stay, so the getters still return the last kiosk
     * book.
     */
    public void onKioskBookClosed() {
        preferences.edit().putBoolean(WAS_CLOSED_KIOSK, true).apply();
    }

    public void onEvsaNexBookClosed() {
        preferences.edit().putBoolean(WAS_CLOSED_HOME_LIB, true).apply();
    }

    public boolean isLastKioskBookClosed() {
        return preferences.getBoolean(WAS_CLOSED_KIOSK, true);
    }

    public boolean isLastEvsaNexBookClosed() {
        return preferences.getBoolean(WAS_CLOSED_HOME_LIB, true);
    }

    /**
     * The stored path is not checked, and the file may no longer exist; callers can use
     * isLastKioskBookClosed to decide whether to restore it.
     */
    public File getLastKioskFile() {
        return new File(preferences.getString(KIOSK_FILE, ""));
    }

    public String getLastKioskTitle() {
        return preferences.getString(KIOSK_TITLE, "");
    }

    public Book getLastEvsaNexBook() {
        String json = preferences.getString(HOME_LIB_BOOK, "");
        // A missing or empty value gives null; any other value is parsed by Gson into a Book.
        return TextUtils.isEmpty(json) ? null : gson.fromJson(json, Book.class);
    }

    public File getLastEvsaNexFile() {
        return new File(preferences.getString(HOME_LIB_FILE, ""));
    }

    /**
     * Marks both sources closed but keeps their stored paths and metadata.
     */
    public void resetReading() {
        preferences.edit()
                .putBoolean(WAS_CLOSED_KIOSK, true)
                .putBoolean(WAS_CLOSED_HOME_LIB, true)
                .apply();
    }
}
