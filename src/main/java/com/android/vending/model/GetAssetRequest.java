/*
 * Builds a request for one asset's install details, passing request type 10 to the base class and
 * putting the asset id in field 1.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Asks for the install details of one asset. 10 matches RequestProto.REQUEST_GET_ASSET_REQUEST.
 */
public class GetAssetRequest extends BaseRequest {

    public GetAssetRequest() {
        super(10);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.GET_ASSET_REQUEST_PROTO);
    }

    public void setAssetId(String assetId) {
        mRequestProto.setString(1, assetId);
    }
}
