/*
 * Realm-persisted list of chapter strings wrapped in RealmString; the constructor starts with an
 * empty list, so a freshly built instance returns a list rather than null.
 */
package com.evsanex.hlscreens.main.favorites;

import com.evsanex.utils.RealmString;

import io.realm.RealmList;
import io.realm.RealmObject;

public class FavBookTableOfContents extends RealmObject {

    private RealmList<RealmString> chapters;

    public FavBookTableOfContents() {
        chapters = new RealmList<>();
    }

    public RealmList<RealmString> getChapters() {
        return chapters;
    }

    public void setChapters(final RealmList<RealmString> chapters) {
        this.chapters = chapters;
    }

}
