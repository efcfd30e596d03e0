/*
 * Only fixes the proto type and response tag 9 for the base class, and adds no accessors of its
 * own.
 */
package com.android.vending.model;

/**
 * Install details of one asset; the caller reads the GetAssetResponseProto fields from the
 * response proto. 9 matches ResponseProto.RESPONSE_GET_ASSET_RESPONSE.
 */
public class GetAssetResponse extends BaseResponse {

    public GetAssetResponse() {
        super(ApiDefsMessageTypes.GET_ASSET_RESPONSE_PROTO, 9);
    }
}
