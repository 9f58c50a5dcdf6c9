/*
 * Realm-persisted author record holding an id and a display name, linked from a favorite book as
 * its author.
 */
package com.evsanex.hlscreens.main.favorites;

import io.realm.RealmObject;

public class FavAuthorInfo extends RealmObject {

    private String id;
    private String name;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
