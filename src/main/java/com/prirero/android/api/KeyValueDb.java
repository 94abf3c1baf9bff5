/*
 * Wraps one SnappyDB store that all instances share and that is opened once when the class loads.
 * Each instance gets its own key namespace by prefixing every key with its name and a colon.
 * Reads, writes and deletes all go through that prefix, and store errors are rethrown as
 * KeyValueDbException, which is an IOException. deleteAll lists the keys in the namespace and
 * removes each one, logging a failed delete instead of throwing it.
 */
package com.prirero.android.api;

import com.annimon.stream.Stream;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.prirero.android.PrireRoApplication;

import java.io.IOException;
import java.io.Serializable;

import timber.log.Timber;

public class KeyValueDb {

    static DB snappyDb;

    static {
        try {
            snappyDb = DBFactory.open(PrireRoApplication.getInstance(), "com.prirero.temss17");
        } catch (SnappydbException e) {
            Timber.e("Unable to open key value db", e);
        } catch (UnsatisfiedLinkError e) {
            Timber.e("Unable to link to library", e);
        }
    }

    private final String dbNamePrefix;

    public KeyValueDb(String dbNamePrefix) {
        // Example: prefix "docs" stores key "a" as "docs:a".
        this.dbNamePrefix = dbNamePrefix + ":";
    }

    public String get(String key) throws KeyValueDbException {
        try {
            return snappyDb.get(dbNamePrefix + key);
        } catch (SnappydbException e) {
            throw new KeyValueDbException(e);
        }
    }

    public <T extends Serializable> T get(String key, Class<T> type) throws KeyValueDbException {
        try {
            return snappyDb.get(dbNamePrefix + key, type);
        } catch (SnappydbException e) {
            throw new KeyValueDbException(e);
        }
    }

    public <T extends Serializable> T[] getArray(String key, Class<T> type) throws KeyValueDbException {
        try {
            return snappyDb.getArray(dbNamePrefix + key, type);
        } catch (SnappydbException e) {
            throw new KeyValueDbException(e);
        }
    }

    public void put(String key, Serializable val) throws KeyValueDbException {
        try {
            snappyDb.put(dbNamePrefix + key, val);
        } catch (SnappydbException e) {
            throw new KeyValueDbException(e);
        }
    }

    public void deleteAll() throws KeyValueDbException {
        try {
            // findKeys matches the keys that start with the prefix. ofNullable turns a null result
            // into an empty stream, and removeSilent keeps one failed delete from stopping the
            // rest.
            Stream.ofNullable(snappyDb.findKeys(dbNamePrefix)).forEach(this::removeSilent);
        } catch (SnappydbException e) {
            throw new KeyValueDbException(e);
        }
    }

    /**
     * A caller key that already begins with the prefix is used unchanged instead of being prefixed
     * a second time.
     */
    public void remove(String key) throws KeyValueDbException {
        try {
            // Full stored keys (from deleteAll's findKeys) already carry the prefix.
            snappyDb.del(key.startsWith(dbNamePrefix) ? key : dbNamePrefix + key);
        } catch (SnappydbException e) {
            throw new KeyValueDbException(e);
        }
    }

    private void removeSilent(String key) {
        try {
            remove(key);
        } catch (KeyValueDbException e) {
            Timber.e("Unable to remove doc: " + key, e);
        }
    }

    public static class KeyValueDbException extends IOException {
        public KeyValueDbException(Throwable e) {
            super(e);
        }
    }
}
