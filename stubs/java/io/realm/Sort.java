/*
 * Stand-in for Realm Java's Sort (see Realm in this package).
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
