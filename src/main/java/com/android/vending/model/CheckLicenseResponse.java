/*
 * Reads a licence check reply: an int response code in field 1, signed data in field 2 and a
 * signature string in field 3.
 */
package com.android.vending.model;

/**
 * Licence check result for another app. 17 matches ResponseProto.RESPONSE_CHECK_LICENSE_RESPONSE.
 */
public class CheckLicenseResponse extends BaseResponse {

    public CheckLicenseResponse() {
        super(ApiDefsMessageTypes.CHECK_LICENSE_RESPONSE_PROTO, 17);
    }

    public int getResponseCode() {
        return mResponseProto.getInt(1);
    }

    public String getSignedData() {
        return mResponseProto.getString(2);
    }

    public String getSignature() {
        return mResponseProto.getString(3);
    }
}
