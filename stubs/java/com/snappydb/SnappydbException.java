// Stand-in for SnappyDB's com.snappydb.SnappydbException (SnappyDB is not served and ships Android
// natives only). Only the members the app calls.
package com.snappydb;

public class SnappydbException extends Exception {
    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
