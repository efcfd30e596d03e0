/*
 * Fixes the proto type and response tag 13 for the base class, with no accessors of its own.
 */
package com.android.vending.model;

/**
 * Sub-categories of one asset type. 13 matches ResponseProto.RESPONSE_SUB_CATEGORIES_RESPONSE.
 */
public class GetSubCategoriesResponse extends BaseResponse {

    public GetSubCategoriesResponse() {
        super(ApiDefsMessageTypes.GET_SUB_CATEGORIES_RESPONSE_PROTO, 13);
    }
}
