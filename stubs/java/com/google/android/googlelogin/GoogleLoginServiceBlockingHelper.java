// Stand-in for the platform sign-in service's blocking client: one local account whose token
// requests always succeed with a token named after the service.
package com.google.android.googlelogin;

import android.content.Context;

import com.google.android.googleapps.GoogleLoginCredentialsResult;

public class GoogleLoginServiceBlockingHelper {
    public static final String ACCOUNT = "local@localhost";

    public GoogleLoginServiceBlockingHelper(Context context)
            throws GoogleLoginServiceNotFoundException {
    }

    public static String getToken(String service) {
        return "token-" + service;
    }

    public String getAccount(boolean requireGoogle) throws GoogleLoginServiceNotFoundException {
        return ACCOUNT;
    }

    public GoogleLoginCredentialsResult getCredentials(String account, String service,
            boolean notifyAuthFailure) throws GoogleLoginServiceNotFoundException {
        return new GoogleLoginCredentialsResult(getToken(service));
    }

    /**
     * The body is empty, so the token is not dropped and the next request answers the same one;
     * the platform service discards an invalidated token.
     */
    public void invalidateAuthToken(String authToken) throws GoogleLoginServiceNotFoundException {
    }

    public void close() {
    }
}
