/*
 * Keeps the set of imported book paths in a dedicated Realm database file, which is opened when
 * the manager is constructed. Storing a path that is already present adds nothing. Listing first
 * deletes records whose files are gone, then returns the rest sorted by path.
 */
package com.evsanex.hlscreens.imported;

import com.evsanex.HLApplication;
import com.evsanex.user.HLRealmMigration;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.Sort;

import java.io.File;
import java.util.List;

public class ImportedBooksManager {

  private final Realm realm;

  public ImportedBooksManager() {
    Realm.init(HLApplication.get());
    realm = Realm.getInstance(
        new RealmConfiguration.Builder().schemaVersion(7).migration(new HLRealmMigration())
            .name("imported_books.db").build());
  }

  public void storeBook(File file) {
    // The lookup uses the absolute path, the same form that is stored, so importing one file twice
    // leaves a single record.
    ImportedBook book =
        realm.where(ImportedBook.class).equalTo("file", file.getAbsolutePath()).findFirst();
    realm.beginTransaction();
    if (book == null) {
      realm.createObject(ImportedBook.class).setFile(file.getAbsolutePath());
    }
    realm.commitTransaction();
  }

  public List<ImportedBook> importedBooks() {
    List<ImportedBook> books = realm.where(ImportedBook.class).sort("file", Sort.ASCENDING)
        .findAll();
    realm.beginTransaction();
    for (ImportedBook b : books) {
      if (!new File(b.getFile()).exists()) {
        b.deleteFromRealm();
      }
    }
    realm.commitTransaction();
    // Querying again after the deletions means the returned results hold only records whose files
    // still exist.
    return realm.where(ImportedBook.class).sort("file", Sort.ASCENDING).findAll();
  }

  public void removeBook(ImportedBook book) {
    realm.beginTransaction(); //you have to start a transaction
    book.deleteFromRealm();
    realm.commitTransaction(); //going to commit the transaction now
  }
}
