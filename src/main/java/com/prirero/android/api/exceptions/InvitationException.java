package com.prirero.android.api.exceptions;

import java.io.IOException;

/**
 * Loading the invitations failed; carries the HTTP status code (or the code chosen for a
 * connection failure).
 */
public class InvitationException extends IOException {
    private final int statusCode;

    public InvitationException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
