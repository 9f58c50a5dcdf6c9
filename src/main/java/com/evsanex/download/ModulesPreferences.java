/*
 * Wraps one private SharedPreferences file as a process-wide singleton for boolean flags, where a
 * missing key reads as false.
 */
package com.evsanex.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsanex.HLApplication;

public class ModulesPreferences {

    private static final String PREFS_FILE = "downloads_prefs";
    private final SharedPreferences preferences;
    private static final ModulesPreferences instance = new ModulesPreferences();

    private ModulesPreferences() {
        preferences = HLApplication.get().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        // commit writes synchronously on the caller's thread before returning.
        preferences.edit().putBoolean(key, value).commit();
    }

    public static ModulesPreferences get() {
        return instance;
    }


}
