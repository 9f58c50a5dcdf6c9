/*
 * Realm record holding one stored file path, the only column migration step 3 declares for it.
 */
package com.evsanex.user;

import io.realm.RealmObject;

public class DownloadedFile extends RealmObject {

    private String path;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

}
