/*
 * A cacheable category-list request with one boolean in field 1 that also asks for promo data.
 * That flag is part of the cache key.
 */
package com.android.vending.model;

import com.android.vending.cache.Cacheable;
import com.google.common.io.protocol.ProtoBuf;

public class GetCategoriesRequest extends BaseRequest implements Cacheable {

    public GetCategoriesRequest() {
        super(21);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.GET_CATEGORIES_REQUEST_PROTO);
    }

    public GetCategoriesRequest(ProtoBuf proto) {
        super(21);
        mRequestProto = proto;
    }

    public void setPrefetchPromoData(boolean prefetch) {
        mRequestProto.setBool(1, prefetch);
    }

    public boolean isPrefetchPromoData() {
        return mRequestProto.getBool(1);
    }

    @Override
    public String getCacheKey() {
        // The concatenation gives "GCR_P_" with prefetch on and "GCR__" with it off, so the two
        // settings are cached separately.
        if (isPrefetchPromoData()) {
            return "GCR" + "_P" + "_";
        } else {
            return "GCR" + "_" + "_";
        }
    }
}
