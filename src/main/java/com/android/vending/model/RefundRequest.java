/*
 * Builds a refund request with type 12 for the base class, carrying only the asset id in field 1.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Asks for a refund of one asset. 12 matches RequestProto.REQUEST_REFUND_REQUEST.
 */
public class RefundRequest extends BaseRequest {

    public RefundRequest() {
        super(12);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.REFUND_REQUEST_PROTO);
    }

    public void setAssetId(String assetId) {
        mRequestProto.setString(1, assetId);
    }
}
