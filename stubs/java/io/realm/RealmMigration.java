/*
 * Stand-in for Realm Java's RealmMigration (see Realm in this package): run when a stored file has
 * an older schema version than its configuration.
 */
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
