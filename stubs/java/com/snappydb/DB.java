// Stand-in for SnappyDB's com.snappydb.DB key-value store (SnappyDB is not served and ships Android
// natives only). Only the members the app calls.
package com.snappydb;

import java.io.Serializable;

public interface DB {
    String get(String key) throws SnappydbException;

    <T extends Serializable> T get(String key, Class<T> className) throws SnappydbException;

    <T extends Serializable> T[] getArray(String key, Class<T> className) throws SnappydbException;

    void put(String key, Serializable value) throws SnappydbException;

    void del(String key) throws SnappydbException;

    String[] findKeys(String prefix) throws SnappydbException;
}
