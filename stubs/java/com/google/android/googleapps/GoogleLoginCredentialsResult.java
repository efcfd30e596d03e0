// Stand-in for the platform sign-in service's credentials result: carries the token string.
package com.google.android.googleapps;

public class GoogleLoginCredentialsResult {
    private final String mCredentialsString;

    public GoogleLoginCredentialsResult(String credentialsString) {
        mCredentialsString = credentialsString;
    }

    public String getCredentialsString() {
        return mCredentialsString;
    }
}
