/*
 * Stand-in for Realm Java (io.realm:realm-android-library): the served library needs its native
 * librealm-jni and its Gradle bytecode transformer, which cannot run here. This one keeps each
 * configuration's objects in memory, one list per class, and writes them with Java serialization
 * to <files dir>/<configuration name> on every commit. Only the members the app calls.
 */
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    static Context context;
    // One instance per file, so every wrapper opening the same file sees the same objects.
    private static final Map<String, Realm> instances = new HashMap<>();

    private final File file;
    private final long schemaVersion;
    // Keyed by the class's simple name, as Realm names its tables and as migrations refer to them.
    private HashMap<String, ArrayList<RealmObject>> tables = new HashMap<>();
    private boolean inTransaction;

    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    /**
     * One shared instance per file serves every thread and is never closed; Realm hands out a
     * separate reference-counted instance per thread.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        String path = configuration.getFile().getAbsolutePath();
        Realm realm = instances.get(path);
        if (realm == null) {
            realm = new Realm(configuration);
            instances.put(path, realm);
        }
        return realm;
    }

    @SuppressWarnings("unchecked")
    private Realm(RealmConfiguration configuration) {
        file = configuration.getFile();
        schemaVersion = configuration.getSchemaVersion();
        if (!file.exists()) {
            return;
        }
        long storedVersion;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            storedVersion = in.readLong();
            tables = (HashMap<String, ArrayList<RealmObject>>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read Realm file " + file, e);
        }
        for (List<RealmObject> objects : tables.values()) {
            for (RealmObject object : objects) {
                object.realm = this;
            }
        }
        // A file with no migration set, or with a newer stored version, is opened as it is; Realm
        // throws RealmMigrationNeededException when a migration is needed and none is given, and
        // refuses a stored version above the configured one.
        if (storedVersion < schemaVersion && configuration.getMigration() != null) {
            RealmSchema schema = new RealmSchema(tables.keySet());
            configuration.getMigration().migrate(new DynamicRealm(schema), storedVersion, schemaVersion);
            for (String className : schema.classNames()) {
                if (!tables.containsKey(className)) {
                    tables.put(className, new ArrayList<RealmObject>());
                }
            }
            write();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + file);
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        write();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        try {
            return add(clazz.newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    /**
     * Sets the field annotated with @PrimaryKey to the given value, which must not be stored yet.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                if (new RealmQuery<>(this, clazz).where(field.getName(), RealmQuery.EQUAL, primaryKeyValue).findFirst() != null) {
                    // Realm signals a duplicate key with RealmPrimaryKeyConstraintException rather
                    // than IllegalArgumentException.
                    throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
                }
                E object = createObject(clazz);
                RealmQuery.set(object, field.getName(), primaryKeyValue);
                return object;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
    }

    /**
     * Stores the given instance itself; an object already in this Realm is returned as it is.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        return object.realm == this ? object : add(object);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        for (RealmObject object : table(clazz)) {
            object.realm = null;
        }
        table(clazz).clear();
    }

    void remove(RealmObject object) {
        checkInTransaction();
        List<RealmObject> objects = table(object.getClass());
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) {
                objects.remove(i);
                break;
            }
        }
        object.realm = null;
    }

    ArrayList<RealmObject> table(Class<?> clazz) {
        ArrayList<RealmObject> objects = tables.get(clazz.getSimpleName());
        if (objects == null) {
            objects = new ArrayList<>();
            tables.put(clazz.getSimpleName(), objects);
        }
        return objects;
    }

    private <E extends RealmObject> E add(E object) {
        table(object.getClass()).add(object);
        object.realm = this;
        return object;
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void write() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeLong(schemaVersion);
            out.writeObject(tables);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write Realm file " + file, e);
        }
    }
}
