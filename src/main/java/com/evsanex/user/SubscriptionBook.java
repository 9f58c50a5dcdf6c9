package com.evsanex.user;

import io.realm.RealmObject;

/**
 * Realm record of a book downloaded under a subscription; its table is created in migration step 4.
 */
public class SubscriptionBook extends RealmObject {

    private int id;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
