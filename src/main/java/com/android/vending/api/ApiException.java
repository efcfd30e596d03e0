/*
 * Checked base exception for API failures; both constructors leave the cause unset and differ only
 * in the message.
 */
package com.android.vending.api;

/**
 * A failed API exchange: an error status from the server or an unusable response.
 */
public class ApiException extends Exception {

    public ApiException() {
    }

    public ApiException(String message) {
        super(message);
    }
}
