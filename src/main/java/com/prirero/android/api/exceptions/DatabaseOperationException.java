package com.prirero.android.api.exceptions;

import java.io.IOException;

/**
 * A document operation failed: a request error, an unexpected status or a local store error.
 */
public class DatabaseOperationException extends IOException {
    public DatabaseOperationException(String message) {
        super(message);
    }

    public DatabaseOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
