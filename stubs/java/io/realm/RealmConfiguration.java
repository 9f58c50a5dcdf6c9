/*
 * Stand-in for Realm Java's RealmConfiguration (see Realm in this package): names the file in the
 * app's files directory, the schema version and the migration.
 */
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final File file;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        file = new File(Realm.context.getFilesDir(), builder.name);
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
    }

    File getFile() {
        return file;
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    public static class Builder {

        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
            if (Realm.context == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        public Builder name(String filename) {
            // A null or empty name is kept, unlike Realm, which throws IllegalArgumentException.
            name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            // A negative version is kept, unlike Realm, which rejects it.
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
