/*
 * Stand-in for Realm Java's RealmObject (see Realm in this package). Model objects are stored as
 * they are, by Java serialization, so their field types must be serializable.
 */
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {

    // The Realm holding this object; null while unmanaged or after deletion.
    transient Realm realm;

    public void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("This object is not stored in a Realm.");
        }
        realm.remove(this);
    }
}
