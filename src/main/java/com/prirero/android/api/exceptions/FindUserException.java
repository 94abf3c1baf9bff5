package com.prirero.android.api.exceptions;

/**
 * Thrown on purpose from the diagnostic screen, so a crash report identifies the user's device.
 */
public class FindUserException extends RuntimeException {
    public FindUserException(String message) {
        super(message);
    }
}
