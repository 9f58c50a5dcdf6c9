/*
 * Stand-in for Realm Java's RealmObjectProxy (see io.realm.Realm): the interface of the managed
 * subclasses Realm generates. This stand-in stores the model objects themselves and generates no
 * subclasses, so nothing implements it.
 */
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
