// Stand-in for the platform sign-in service's "service not installed" exception.
package com.google.android.googlelogin;

public class GoogleLoginServiceNotFoundException extends Exception {
    public GoogleLoginServiceNotFoundException(String message) {
        super(message);
    }
}
