/*
 * An ApiException subtype that is always built with a message; it has no no-argument constructor.
 */
package com.android.vending.api;

/**
 * The server cannot handle the request as sent (HTTP 400 or 505).
 */
public class FatalCommunicationException extends ApiException {

    public FatalCommunicationException(String message) {
        super(message);
    }
}
