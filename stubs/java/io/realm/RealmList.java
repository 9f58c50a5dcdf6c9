/*
 * Stand-in for Realm Java's RealmList (see Realm in this package): a plain list, stored with the
 * object that holds it.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
