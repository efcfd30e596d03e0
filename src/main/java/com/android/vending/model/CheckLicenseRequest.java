/*
 * Fills a license check proto with the package name in field 1, the version code widened to long
 * in field 2 and the nonce in field 3; each setter overwrites its field, so calls may come in any
 * order.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Represents a CheckLicenseRequest message.
 */
public class CheckLicenseRequest extends BaseRequest {

    public CheckLicenseRequest() {
        super(18);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.CHECK_LICENSE_REQUEST_PROTO);
    }

    public void setNonce(long nonce) {
        mRequestProto.setLong(3, nonce);
    }

    public void setVersionCode(int versionCode) {
        mRequestProto.setLong(2, versionCode);
    }

    public void setPackageName(String packageName) {
        mRequestProto.setString(1, packageName);
    }

}
