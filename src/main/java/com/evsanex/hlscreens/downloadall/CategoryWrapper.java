/*
 * Realm-persisted record of one downloaded category, identified by the combination of category id,
 * section id and language. DownloadAllDb looks rows up by all three fields together and sets
 * restored to true whenever it writes one.
 */
package com.evsanex.hlscreens.downloadall;

import io.realm.RealmObject;

public class CategoryWrapper extends RealmObject {
    private String categoryId;
    private String sectionId;
    private String lang;
    private boolean restored;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    public boolean isRestored() {
        return restored;
    }

}
