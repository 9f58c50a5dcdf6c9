package com.evsanex.user;

/**
 * Told after every login and logout.
 */
public interface UserStateListener {
    void onUserStateChanged(User user);
}
