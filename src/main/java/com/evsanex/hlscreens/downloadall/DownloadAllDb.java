/*
 * Stores which category, section and language combinations have been fully downloaded, in a
 * separate Realm file that is opened once in the constructor and kept for the object's lifetime.
 * setDownloaded records a combination, isDownloaded checks for it and getDownloadedCategories
 * lists every recorded one.
 */
package com.evsanex.hlscreens.downloadall;

import com.evsanex.HLApplication;
import com.evsanex.user.HLRealmMigration;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.List;

public class DownloadAllDb {
    private final Realm realm;

    public DownloadAllDb() {
        Realm.init(HLApplication.get());
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(7L)
                .migration(new HLRealmMigration())
                .name("downloaded_categories.db").build();
        realm = Realm.getInstance(config);
    }

    public void setDownloaded(String categoryId, String sectionId, String lang){
        // This is an upsert: a row matching all three keys is reused, so repeated calls never add
        // duplicates. The lookup and the write happen in one transaction.
        realm.beginTransaction();
        CategoryWrapper realmCategory = realm.where(CategoryWrapper.class).equalTo("categoryId", categoryId)
                .equalTo("sectionId", sectionId)
                .equalTo("lang", lang).findFirst();
        if(realmCategory == null){
            realmCategory = realm.createObject(CategoryWrapper.class);
        }
        realmCategory.setCategoryId(categoryId);
        realmCategory.setSectionId(sectionId);
        realmCategory.setLang(lang);
        realmCategory.setRestored(true);
        realm.commitTransaction();
    }

    public boolean isDownloaded(String categoryId, String sectionId, String lang){
        CategoryWrapper realmCategory = realm.where(CategoryWrapper.class).equalTo("categoryId", categoryId)
                .equalTo("sectionId", sectionId)
                .equalTo("lang", lang).findFirst();
        // Only the presence of a row counts; the restored flag is not checked.
        return realmCategory != null;
    }

    public List<CategoryWrapper> getDownloadedCategories(){
        // Returns Realm query results tied to this Realm instance, not a separate copy.
        return realm.where(CategoryWrapper.class).findAll();
    }
}
