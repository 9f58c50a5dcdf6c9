/*
 * Stand-in for Realm Java's RealmQuery (see Realm in this package): conditions on the model's
 * fields, read by reflection over the stored objects of one class.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    static final int LESS_OR_EQUAL = -1;
    static final int EQUAL = 0;
    static final int GREATER_OR_EQUAL = 1;

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Integer> operators = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, EQUAL, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return where(fieldName, EQUAL, value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return where(fieldName, GREATER_OR_EQUAL, value);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return where(fieldName, LESS_OR_EQUAL, value);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        field(clazz, fieldName);
        sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return find().size();
    }

    RealmQuery<E> where(String fieldName, int operator, Object value) {
        // Only the field's existence is checked; a value of the wrong type fails later, in
        // compareValues, while Realm rejects it when the query is built.
        field(clazz, fieldName);
        fields.add(fieldName);
        operators.add(operator);
        values.add(value);
        return this;
    }

    List<E> find() {
        List<E> found = new ArrayList<>();
        for (RealmObject object : realm.table(clazz)) {
            if (matches(object)) {
                found.add(clazz.cast(object));
            }
        }
        if (sortField != null) {
            Collections.sort(found, new Comparator<E>() {
                @Override
                public int compare(E a, E b) {
                    int result = compareValues(get(a, sortField), get(b, sortField));
                    return sortOrder == Sort.ASCENDING ? result : -result;
                }
            });
        }
        return found;
    }

    private boolean matches(RealmObject object) {
        for (int i = 0; i < fields.size(); i++) {
            Object value = get(object, fields.get(i));
            Object wanted = values.get(i);
            int operator = operators.get(i);
            if (operator == EQUAL) {
                if (value == null ? wanted != null : wanted == null || compareValues(value, wanted) != 0) {
                    return false;
                }
            } else if (value == null || Integer.signum(compareValues(value, wanted)) == -operator) {
                return false;
            }
        }
        return true;
    }

    // Nulls sort first; numbers compare by value whatever their boxed type.
    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            // Longs pass through double, so two different values above 2^53 can compare equal,
            // where Realm compares them exactly.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    static Object get(Object object, String fieldName) {
        try {
            return field(object.getClass(), fieldName).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object object, String fieldName, Object value) {
        try {
            field(object.getClass(), fieldName).set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> clazz, String fieldName) {
        try {
            // A dotted path for a link query is rejected as an invalid field name, while Realm
            // follows the link.
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + clazz.getSimpleName());
        }
    }
}
