/*
 * Reads the market metadata response proto: the latest client version code and URL, two feature
 * flags, and the billing parameters.
 */
package com.android.vending.model;

public class GetMarketMetadataResponse extends BaseResponse {

    public GetMarketMetadataResponse() {
        super(
            ApiDefsMessageTypes.GET_MARKET_METADATA_RESPONSE_PROTO,
            18);
    }

    public int getLatestClientVersionCode() {
        return mResponseProto.getInt(GetMarketMetadataResponseProto.LATEST_CLIENT_VERSION_CODE);
    }

    public String getLatestClientUrl() {
        return mResponseProto.getString(GetMarketMetadataResponseProto.LATEST_CLIENT_URL);
    }

    /**
     * A missing flag counts as false, so the result never depends on what getBool returns for an
     * absent field.
     */
    public boolean getPaidAppsEnabled() {
        return mResponseProto.has(GetMarketMetadataResponseProto.PAID_APPS_ENABLED)
            && mResponseProto.getBool(GetMarketMetadataResponseProto.PAID_APPS_ENABLED);
    }

    public boolean getCommentPostEnabled() {
        return mResponseProto.has(GetMarketMetadataResponseProto.COMMENT_POST_ENABLED)
            && mResponseProto.getBool(GetMarketMetadataResponseProto.COMMENT_POST_ENABLED);
    }

    public boolean hasBillingParameters() {
        return mResponseProto.has(GetMarketMetadataResponseProto.BILLING_PARAMETER);
    }

    /**
     * Builds a new set from the whole response proto on each call; hasBillingParameters tells
     * whether field 4 is present.
     */
    public BillingParameter.BillingParameterSet getBillingParameters() {
        return new BillingParameter.BillingParameterSet(mResponseProto);
    }
}
