package com.prirero.android.api.exceptions;

/**
 * A database could not be created or opened.
 */
public class DatabaseAccessException extends Exception {
    public DatabaseAccessException(String message) {
        super(message);
    }

    public DatabaseAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
