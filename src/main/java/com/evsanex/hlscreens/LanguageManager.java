/*
 * Keeps the last chosen language code and the number of available languages in a private
 * preferences file owned by the application, through one shared instance. Each getter reads
 * preferences fresh, and writes use apply. No stored language reads as null, and the count
 * defaults to 1, which callers treat as a single language and hide the language button. The device
 * language comes from the current configuration's locale.
 */
package com.evsanex.hlscreens;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsanex.HLApplication;

public class LanguageManager {
    private static final String lang_prefs = "lang_prefs";
    private static final String LAST_LANG = "last_lang";
    private static final String LANG_COUNT = "lang_count";
    private static final LanguageManager instance = new LanguageManager();

    private LanguageManager() {

    }

    public static LanguageManager get() {
        return instance;
    }

    public String getLastStoredLang() {
        SharedPreferences sharedPreferences = HLApplication.get().getSharedPreferences(lang_prefs, Context.MODE_PRIVATE);
        return sharedPreferences.getString(LAST_LANG, null);
    }

    public void storeLastSelectedLang(String langCode) {
        SharedPreferences sharedPreferences = HLApplication.get().getSharedPreferences(lang_prefs, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(LAST_LANG, langCode).apply();
    }

    public String getDeviceDefaultLang() {
        return HLApplication.get().getResources().getConfiguration().locale.getLanguage();
    }

    public void storeLangCount(int count) {
        SharedPreferences sharedPreferences = HLApplication.get().getSharedPreferences(lang_prefs, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(LANG_COUNT, count).apply();
    }

    public int getLangCount() {
        SharedPreferences sharedPreferences = HLApplication.get().getSharedPreferences(lang_prefs, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(LANG_COUNT, 1);
    }
}
