/*
 * Realm-stored record of one imported book, holding only its file path.
 */
package com.evsanex.hlscreens.imported;

import io.realm.RealmObject;

public class ImportedBook extends RealmObject {

  private String file;

  public String getFile() {
    return file;
  }

  public void setFile(String file) {
    this.file = file;
  }
}
