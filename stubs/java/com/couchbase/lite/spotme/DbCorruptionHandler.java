// Stand-in for the patched Couchbase Lite build's com.couchbase.lite.spotme.DbCorruptionHandler
// (that build is not served): the hook told about a database found corrupted.
package com.couchbase.lite.spotme;

/**
 * Called with the database (of the storage's own type) found corrupted.
 */
public interface DbCorruptionHandler<T> {
    void onCorruption(T db);
}
