/*
 * Stand-in for Realm Java's RealmResults (see Realm in this package). Live like Realm's: each read
 * runs the query again, so later commits show. Iteration walks a snapshot, so deleting inside the
 * loop skips nothing.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        return query.find().get(location);
    }

    @Override
    public int size() {
        return query.find().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(query.find()).iterator();
    }
}
