/*
 * A single shared holder of the login state: identity type and value, display name, picture and a
 * logged-in flag, mirrored in shared preferences. restoreFromPrefs loads that state. onLogin and
 * onLogout replace it, save it, clear the module cache and then notify the registered listeners.
 * applyUserIdentity adds the identity to a request URI, falling back to a device-based temporary
 * name when nobody is logged in.
 */
package com.evsanex.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.evsanex.HLApplication;
import com.evsanex.download.ModulesProvider;
import com.evsanex.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class User {

    private static final String LOGGED_IN = "loggedIn";
    private static final String IDENTITY_TYPE = "identityType";
    private static final String IDENTITY_VALUE = "identityValue";
    private static final String DISPLAY_NAME = "displayName";
    public static final String PICTURE = "picture";

    /**
     * Created when the class loads, so HLApplication.get() must already return the application by
     * the first User.get().
     */
    private static final User user = new User();

    private final List<UserStateListener> listeners = new ArrayList<>();
    private final SharedPreferences preferences;
    private String identityType;
    private String identityValue;
    private String displayName;
    private String picture;
    private boolean loggedIn;

    private User() {
        preferences = HLApplication.get().getSharedPreferences("user_prefs",
                Context.MODE_PRIVATE);
    }

    public static User get() {
        return user;
    }

    /**
     * Until this runs, the fields keep their Java defaults: loggedIn is false and every string is
     * null.
     */
    public void restoreFromPrefs() {
        loggedIn = preferences.getBoolean(LOGGED_IN, false);
        identityType = preferences.getString(IDENTITY_TYPE, null);
        identityValue = preferences.getString(IDENTITY_VALUE, null);
        displayName = preferences.getString(DISPLAY_NAME, null);
        picture = preferences.getString(PICTURE, null);
    }

    /**
     * Each key is written by its own synchronous commit. A null string removes its key, so
     * restoreFromPrefs reads it back as null.
     */
    public void saveToPrefs() {
        putToPrefs(DISPLAY_NAME, displayName);
        putToPrefs(LOGGED_IN, loggedIn);
        putToPrefs(IDENTITY_TYPE, identityType);
        putToPrefs(IDENTITY_VALUE, identityValue);
        putToPrefs(PICTURE, picture);
    }

    public void onLogin(String identityType, String identityValue, String displayName,
                        String picture) {
        this.identityType = identityType;
        this.identityValue = identityValue;
        this.displayName = displayName;
        this.picture = picture;
        loggedIn = true;
        saveToPrefs();
        // Saving comes first, so listeners and anything reading the preferences see the new state.
        fireUserStateChanged();
    }

    public void onLogout() {
        identityType = null;
        identityValue = null;
        displayName = null;
        picture = null;
        loggedIn = false;
        saveToPrefs();
        fireUserStateChanged();
    }

    public void addListener(UserStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UserStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * The query parameter name is the identity type and its value is the identity value. A guest
     * gets temp_username set to getTempUserName().
     */
    public void applyUserIdentity(Uri.Builder builder) {
        if (loggedIn) {
            builder.appendQueryParameter(identityType, identityValue);
        } else {
            builder.appendQueryParameter("temp_username", getTempUserName());
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getPicture() {
        return picture;
    }

    public String getIdentityType() {
        return identityType;
    }

    public String getIdentityValue() {
        return identityValue;
    }

    /**
     * The same device yields the same name, for example "kiosk_tmp_" followed by its Android
     * device id.
     */
    public String getTempUserName() {
        return "kiosk_tmp_" + AndroidUtils.getAndroidDeviceId(HLApplication.get());
    }

    private void fireUserStateChanged() {
        // Cached modules are cleared before any listener runs.
        ModulesProvider.get().clearModules();
        for (UserStateListener listener : listeners) {
            listener.onUserStateChanged(this);
        }
    }

    private void putToPrefs(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    private void putToPrefs(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
