package com.prirero.android.api.exceptions;

/**
 * The invitation token of the account is no longer accepted (HTTP 401).
 */
public class InvitationTokenExpired extends InvitationException {
    public InvitationTokenExpired(String message, int statusCode) {
        super(message, statusCode);
    }
}
