/*
 * Stand-in for Realm Java's RealmSchema (see Realm in this package): the classes a file holds, by
 * simple name. Classes created by a migration get an empty table in the file.
 */
package io.realm;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema(Collection<String> classNames) {
        for (String className : classNames) {
            classes.put(className, new RealmObjectSchema());
        }
    }

    public boolean contains(String className) {
        return classes.containsKey(className);
    }

    public RealmObjectSchema create(String className) {
        if (contains(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema();
        classes.put(className, schema);
        return schema;
    }

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    Set<String> classNames() {
        return classes.keySet();
    }
}
