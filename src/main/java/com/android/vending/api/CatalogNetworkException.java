/*
 * An IOException subtype, so code that catches IOException also catches it; when given, the cause
 * is the underlying failure.
 */
package com.android.vending.api;

import java.io.IOException;

/**
 * The catalog could not be fetched.
 */
public class CatalogNetworkException extends IOException {

    public CatalogNetworkException() {
    }

    public CatalogNetworkException(Throwable cause) {
        super(cause);
    }
}
