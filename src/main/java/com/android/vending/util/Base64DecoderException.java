/*
 * Checked exception that Base64.decode throws when the platform decoder rejects its input.
 */
package com.android.vending.util;

/**
 * Input that is not valid Base64.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
