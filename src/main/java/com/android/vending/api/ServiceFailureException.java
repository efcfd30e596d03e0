/*
 * Adds no state beyond the message, so catching ApiException also catches it.
 */
package com.android.vending.api;

/**
 * Some requests of a batch failed on the server.
 */
public class ServiceFailureException extends ApiException {

    public ServiceFailureException(String message) {
        super(message);
    }
}
