/*
 * Builds a purchase metadata request, either new or from an existing buffer, and marks it
 * cacheable. Whether billing countries are wanted is written to the buffer and also copied into a
 * field that isBillingCountriesRequested reads back.
 */
package com.android.vending.model;

import com.android.vending.cache.Cacheable;
import com.google.common.io.protocol.ProtoBuf;

/**
 * Represents a PurchaseMetadataRequest instance.
 */
public class PurchaseMetadataRequest extends BaseRequest implements Cacheable {

    public PurchaseMetadataRequest() {
        super(13);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.PURCHASE_METADATA_REQUEST_PROTO);
    }

    /**
     * Wraps the given buffer without reading it, so mRequestBillingCountries starts false whatever
     * flag that buffer holds.
     */
    public PurchaseMetadataRequest(ProtoBuf requestProto) {
        super(13);
        mRequestProto = requestProto;
    }

    public void requestBillingCountries(boolean request) {
        mRequestBillingCountries = request;
        mRequestProto.setBool(PurchaseMetadataRequestProto.RETRIEVE_BILLING_COUNTRIES, request);
    }

    public boolean isBillingCountriesRequested() {
        return mRequestBillingCountries;
    }

    /**
     * Every instance returns the same fixed key, whatever flag it has.
     */
    @Override
    public String getCacheKey() {
        return PURCHASE_METADATA_REQUEST_KEY;
    }

    private static final String PURCHASE_METADATA_REQUEST_KEY = "PMR";

    boolean mRequestBillingCountries;
}
