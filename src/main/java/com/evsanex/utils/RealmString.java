/*
 * Realm-persisted object holding a single string, read and written through its getter and setter.
 */
package com.evsanex.utils;

import io.realm.RealmObject;

public class RealmString extends RealmObject {

    private String string;

    public RealmString() {
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }
}
