/*
 * Reads a purchase order reply: the result code in field 1, turned into a PurchaseResult, and an
 * optional purchased asset in field 2.
 */
package com.android.vending.model;

/**
 * Purchase order response. 7 matches ResponseProto.RESPONSE_PURCHASE_ORDER_RESPONSE.
 */
public class PurchaseOrderResponse extends BaseResponse {

    public PurchaseOrderResponse() {
        super(ApiDefsMessageTypes.PURCHASE_ORDER_RESPONSE_PROTO, 7);
    }

    public PurchaseResult getPurchaseResult() {
        // Throws IllegalArgumentException for codes outside 0 to 6.
        return PurchaseResult.fromProtoPurchaseResult(mResponseProto.getInt(1));
    }

    /**
     * Null when the response carries no asset.
     */
    public Asset getPurchasedAsset() {
        return mResponseProto.has(2) ? new Asset(mResponseProto.getProtoBuf(2)) : null;
    }

    @Override
    public String toString() {
        // Calls getPurchaseResult, so logging a reply with an unknown result code throws as well.
        // When an asset is present it is wrapped twice.
        return "PurchaseResult=" + getPurchaseResult() + ", PurchasedAsset="
                + (getPurchasedAsset() != null ? getPurchasedAsset().getId() : null);
    }
}
