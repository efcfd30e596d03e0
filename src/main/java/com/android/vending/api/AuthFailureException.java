package com.android.vending.api;

/**
 * The server refused the auth token (HTTP 403).
 */
public class AuthFailureException extends ApiException {
}
