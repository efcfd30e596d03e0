package com.android.vending.model;

import android.content.Context;

import com.android.vending.util.Util;

/**
 * Simple container for a credential response object coming from the carrier.
 */
public class CarrierCredentialsResponse {

    /**
     * 300000 ms = 5 * 60 * 1000.
     */
    private static final long EXPIRY_BUFFER_TIME_DEFAULT = 300000; // 5 minutes

    private String mCredentials;
    private long mExpirationTime;
    private boolean mIsProvisioned;

    public CarrierCredentialsResponse() {
    }

    public String getCredentials() {
        return mCredentials;
    }

    public void setCredentials(String credentials) {
        this.mCredentials = credentials;
    }

    public long getExpirationTime() {
        return mExpirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.mExpirationTime = expirationTime;
    }

    public void setIsProvisioned(boolean isProvisioned) {
        this.mIsProvisioned = isProvisioned;
    }

    public boolean isProvisioned() {
        return mIsProvisioned;
    }

    @Override
    public String toString() {
        return "Credentials { " + "credentials = " + getCredentials() + ", expirationTime = "
                + getExpirationTime() + "}";
    }

    /**
     * Are the credentials provisioned and still valid for at least the expiry buffer time
     * (in milliseconds) from now.
     */
    public boolean isValid(Context context) {
        final long bufferTime = Util.getGServiceLong(context, "vending_carrier_cred_buf_ms",
                EXPIRY_BUFFER_TIME_DEFAULT);
        // With an expiration of 1,000,000 and a buffer of 300,000, this is true only while now is
        // below 700,000. It is false whenever the response is not provisioned, and false for the
        // default expiration of 0.
        return mIsProvisioned && ((mExpirationTime - bufferTime) > System.currentTimeMillis());
    }
}
