package com.android.vending.model;

import com.android.vending.cache.Cacheable;
import com.google.common.io.protocol.ProtoBuf;

/**
 * Get the sub categories of a certain asset type.
 */
public class GetSubCategoriesRequest extends BaseRequest implements Cacheable {

    public GetSubCategoriesRequest() {
        super(14);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.GET_SUB_CATEGORIES_REQUEST_PROTO);
    }

    public GetSubCategoriesRequest(ProtoBuf requestProto) {
        super(14);
        mRequestProto = requestProto;
    }

    public void setAssetType(Asset.AssetType assetType) {
        // assetType must be non-null. Field 1 holds its int value.
        mRequestProto.setInt(1, assetType.getValue());
    }

    /**
     * @return the value of the request's {@link Asset.AssetType} field
     */
    public Asset.AssetType getAssetType() {
        return Asset.AssetType.valueOf(mRequestProto.getInt(1));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCacheKey() {
        // The key depends only on the asset type, so all requests for one type share a cache
        // entry, e.g. "GSCR_" plus the enum name.
        return "GSCR_" + getAssetType().name();
    }
}
