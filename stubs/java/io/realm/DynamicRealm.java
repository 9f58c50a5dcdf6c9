/*
 * Stand-in for Realm Java's DynamicRealm (see Realm in this package): gives a migration the schema
 * of the file being upgraded.
 */
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
